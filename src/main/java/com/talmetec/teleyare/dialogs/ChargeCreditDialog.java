/*
 * Guides the user through adding account credit, starting from a chooser dialog that leads to one
 * of two follow-up dialogs. Each chooser button closes the chooser and opens a progress dialog,
 * then builds an inner dialog. The inner dialog's show() fills its views and, after a fixed delay,
 * closes that progress dialog and reveals itself. The internet/USSD dialog stores the price
 * spinner in an outer field, which the browser and dialer methods later read by position. The card
 * dialog joins four code boxes into one code, sends it to a webservice and reports the result in a
 * snack or a credit message.
 */
package com.talmetec.teleyare.dialogs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.teleyare.R;
import com.talmetec.teleyare.activities.BaseActivity;
import com.talmetec.teleyare.activities.G;
import com.talmetec.teleyare.controllers.Social;
import com.talmetec.teleyare.language.Language;
import com.talmetec.teleyare.module.ModuleWebservice;
import com.talmetec.teleyare.views.ViewManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The outer dialog holds the state shared with its two inner dialog classes; the inner classes
 * assign most of these fields, so they stay null until the matching inner show() has run.
 */
public class ChargeCreditDialog extends BaseDialog {

    private Spinner spinnerPrice;
    private ArrayList<String> mPriceList;
    private ArrayAdapter<String> mAdapter;
    /**
     * One progress dialog reference is used by both opening paths and by the card submit; each
     * ProgressDialog.show replaces the previous reference, and the delayed runnables close
     * whatever it holds when they fire.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on each submit click by joining the four code boxes.
     */
    private String chargeCode;
    private EditText edtCode, edtCode1, edtCode2, edtCode3;
    private Button btnSend, btnCancel;

    /**
     * The spinner labels are built from this array in the same order, so a spinner position
     * indexes straight back into it, e.g. position 1 gives 20000.
     */
    private int[] mPriceValueList = new int[]{10000, 20000, 50000};

    public ChargeCreditDialog(BaseActivity activity) {
        super(activity);
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.dialog_charge;
    }

    /**
     * Each button closes the chooser before opening its follow-up, so only one of the two paths
     * runs per click.
     */
    @Override
    public void show() {

        Button btnCharge = (Button) mDialog.findViewById(R.id.btnCharge);
        Button btnCard = (Button) mDialog.findViewById(R.id.btnCard);

        btnCharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                showDialogForInternetPayOrUSSD();
            }
        });

        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                showDialogForCardCharge();
            }
        });

        mDialog.show();
    }

    /**
     * Asks for confirmation before opening the dialer; only the positive button goes on to
     * makeRequestForUssdPay, while the negative button and cancelling close the alert with nothing
     * else done.
     */
    private void onUSSDClick() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(mLanguage.getText("teleyare"));
        dialog.setMessage(mLanguage.getText("ussd_pay_description"));
        dialog.setCancelable(true);
        dialog.setPositiveButton(mLanguage.getText("ussd_payment"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                makeRequestForUssdPay();
            }
        });

        dialog.setNegativeButton(mLanguage.getText("cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.show();
    }

    /**
     * Reads the selection from spinnerPrice, so InternetAndUssdPayDialog.show must already have
     * assigned that field. The user uuid and the amount go into the query string, e.g. the second
     * entry yields amount=20000, and the URL opens in whatever app handles ACTION_VIEW for it.
     */
    private void onInternetPayClick() {

        String price = "" + mPriceValueList[spinnerPrice.getSelectedItemPosition()];
        String url = G.BASE_URL + "mobileBuyCharge?cuuid=" + Social.getInstance(mActivity).getUserUuid() + "&amount=" + price;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        mActivity.startActivity(intent);
    }

    private void makeRequestForUssdPay() {

        // The chosen price is multiplied by ten before it is appended, e.g. 50000 is dialled as
        // 500000.
        String price = "" + mPriceValueList[spinnerPrice.getSelectedItemPosition()] * 10;
        // The trailing '#' is percent-encoded because Uri.parse would otherwise read it as the
        // start of a fragment and drop it from the number.
        String ussdCode = "*788*97*9273*" + price + Uri.encode("#");

        // ACTION_DIAL only fills in the dialer; the user still has to start the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + ussdCode));
        mActivity.startActivity(callIntent);

    }

    /**
     * Inner dialog offering the price spinner plus the internet and USSD choices; it assigns the
     * outer spinnerPrice, mPriceList and mAdapter fields.
     */
    private class InternetAndUssdPayDialog extends BaseDialog {

        public InternetAndUssdPayDialog(BaseActivity activity) {
            super(activity);

        }

        @Override
        public void show() {

            ((TextView) mDialog.findViewById(R.id.tvPhoneNumber)).setText(Social.getInstance(mActivity).getPhoneNumber());

            spinnerPrice = (Spinner) mDialog.findViewById(R.id.spinnerPrice);
            ViewGroup lytUSSD = (ViewGroup) mDialog.findViewById(R.id.lytUSSD);
            ViewGroup lytInternetPay = (ViewGroup) mDialog.findViewById(R.id.lytInternetPay);

            // The list is rebuilt on every show, with one localized label per price from the
            // format_toomans pattern, in the order of mPriceValueList.
            mPriceList = new ArrayList<>();
            for (int price : mPriceValueList) {
                mPriceList.add(String.format(mLanguage.getText("format_toomans"), price));
            }

            mAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, mPriceList);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerPrice.setAdapter(mAdapter);

            // After 500 ms the progress dialog opened by showDialogForInternetPayOrUSSD is closed
            // and this dialog appears. The Handler binds to the calling thread's Looper, so show()
            // must run on a thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    mDialog.show();
                }
            }, 500);


            // Each choice runs its action while the spinner still holds the selection, then closes
            // this dialog.
            lytInternetPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onInternetPayClick();
                    mDialog.dismiss();
                }
            });

            lytUSSD.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onUSSDClick();
                    mDialog.dismiss();
                }
            });

        }

        @Override
        public int getContentLayoutResId() {
            return R.layout.dialog_charge_intenet_ussd;
        }
    }

    /**
     * Inner dialog for a card code split over four text boxes; it assigns the outer button,
     * edit-text and chargeCode fields.
     */
    private class CardChargePayDialog extends BaseDialog {
        public CardChargePayDialog(BaseActivity activity) {
            super(activity);
        }

        @Override
        public int getContentLayoutResId() {
            return R.layout.dialog_charge_card;
        }

        @Override
        public void show() {
            btnSend = (Button) mDialog.findViewById(R.id.btnSubmit);
            btnCancel = (Button) mDialog.findViewById(R.id.btnCancel);
            edtCode = (EditText) mDialog.findViewById(R.id.edtCode);
            edtCode1 = (EditText) mDialog.findViewById(R.id.edtCode1);
            edtCode2 = (EditText) mDialog.findViewById(R.id.edtCode2);
            edtCode3 = (EditText) mDialog.findViewById(R.id.edtCode3);

            // Focus moves to the next box as soon as a box holds exactly 4 characters; the last
            // box has no watcher, so focus stops there.
            edtCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    Log.i("LOG", "beforeTextChanged");
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    Log.i("LOG", "onTextChanged");
                    if (charSequence.length() == 4) {

                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    Log.i("LOG", "afterTextChanged");
                    if (editable.length() == 4) {
                        edtCode1.requestFocus();
                    }
                }
            });

            edtCode1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 4) {
                        edtCode2.requestFocus();
                    }
                }
            });

            edtCode2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.length() == 4) {
                        edtCode3.requestFocus();
                    }
                }
            });

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When m_funn returns true, the dialog just closes and no request is made.
                    if (m_funn()) {
                        mDialog.dismiss();
                    } else {

                        chargeCode = edtCode.getText().toString() + edtCode1.getText().toString() + edtCode2.getText().toString() + edtCode3.getText().toString();

                        // Only the total length is checked, so 4+4+4+4 passes, and so does any
                        // split adding up to 16, such as 5+3+4+4. Any other total shows the
                        // charge_code_is_invalid snack and sends nothing.
                        if (chargeCode.length() == 16) {
                            // The progress dialog is replaced here and is closed by whichever
                            // listener method runs.
                            progressDialog = ProgressDialog.show(mActivity, "", mLanguage.getText("please_wait"));

                            ModuleWebservice module = new ModuleWebservice(mActivity);

                            ModuleWebservice.ModuleWebserviceListener lstn = new ModuleWebservice.ModuleWebserviceListener() {
                                @Override
                                public void onDataReceive(String data, boolean isLocalData) {
                                    Log.i("LOG", "Webservice useChargeCard Data: " + data);

                                    try {
                                        // Prefixing with "" turns a null payload into the text
                                        // "null", which JSONObject rejects, so that case ends in
                                        // the JSONException branch.
                                        JSONObject jsonObject = new JSONObject("" + data);

                                        final String result = jsonObject.getString("result");

                                        progressDialog.dismiss();
                                        // On SUCCESS the dialog closes and the price field is
                                        // parsed as an integer for the credit message. Any other
                                        // result uses the error field as a Language key for the
                                        // snack text, and the dialog stays open so the code can be
                                        // corrected.
                                        if (result.equals("SUCCESS")) {
                                            mDialog.dismiss();
                                            ViewManager.getInstance().showMessage_addCreditToYourAccount(edtCode, Integer.parseInt(jsonObject.getString("price")));
                                        } else {
                                            ViewManager.getInstance().showSnack(edtCode, Language.getInstance(mActivity).getText(jsonObject.getString("error")));
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFail(Exception e) {
                                    // The dismiss is posted with runOnUiThread, so the progress
                                    // dialog is closed on the UI thread whatever thread reports
                                    // the failure.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            };


                            ArrayList<NameValuePair> inputList = new ArrayList<>();

                            // The body carries a single params entry with the literal text "null";
                            // the code and the user uuid travel in the URL path instead.
                            inputList.add(new BasicNameValuePair("params", "null"));

                            module.url(G.BASE_URL_MOBILE_API_v0 + "useChargeCard/" + chargeCode + "/" +
                                    Social.getInstance(mActivity).getUserUuid())
                                    .inputArguments(inputList)
                                    .setOnModuleWebserviceListener(lstn)
                                    .cacheDir(G.DIR_CACHE)
                                    .setMethod(6574)
                                    .enableCache(false)
                                    .cacheExpireTimeInMinutes(30)
                                    .connectionTimeout(30)
                                    .socketTimeout(1000 * 30)
                                    .request();
                        } else {
                            ViewManager.getInstance().showSnack(edtCode, Language.getInstance(mActivity).getText("charge_code_is_invalid"));
                        }
                    }
                }
            });

            btnCancel.setText(Language.getInstance(mActivity).getText("cancel"));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();
                }
            });

            // After 1000 ms the progress dialog from showDialogForCardCharge is closed and this
            // dialog appears.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    mDialog.show();
                }
            }, 1000);
        }

        // Hidden code: shows a smiley and tells the caller to just close the dialog.
        private boolean m_funn() {
            boolean val = true;
            // Both of the first two boxes must match exactly; in any other case val becomes false
            // and the normal submit path runs.
            if (edtCode.getText().toString().equals("7549") && edtCode1.getText().toString().equals("7549")) {
                Toast.makeText(mActivity, ":)", Toast.LENGTH_LONG).show();
            } else {
                val = false;
            }

            return val;
        }
    }

    /**
     * The progress dialog is shown first, so it already exists when the inner dialog's delayed
     * runnable closes it.
     */
    private void showDialogForInternetPayOrUSSD() {
        progressDialog = ProgressDialog.show(mActivity, "", mLanguage.getText("please_wait"));
        new InternetAndUssdPayDialog(mActivity).show();
    }

    /**
     * Same order as the internet/USSD path: the progress dialog first, then the inner dialog that
     * closes it after its delay.
     */
    private void showDialogForCardCharge() {
        progressDialog = ProgressDialog.show(mActivity, "", Language.getInstance(mActivity).getText("please_wait"));
        new CardChargePayDialog(mActivity).show();
    }
}
