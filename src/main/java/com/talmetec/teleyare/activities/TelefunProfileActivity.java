/*
 * Shows an expert profile in its telefun form: it reuses the base expert profile and swaps in
 * telefun language keys for its texts, sharing and call dialog title. After the base UI is built
 * for an expert, it sets the telefun code text and about text and hides the calendar button. A
 * four-step guided tour moves from the call button through favorite, call count and price,
 * advanced by clicks on a shared counter.
 */
package com.talmetec.teleyare.activities;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.talmetec.teleyare.R;
import com.talmetec.teleyare.models.UserModel;
import com.talmetec.teleyare.views.ViewManager;

public class TelefunProfileActivity extends ExpertProfileActivity {

    @Override
    protected void m_onActionShareClick() {
        ViewManager.getInstance().shareTelefun(this, mExpert);
    }

    /**
     * These getters return language keys in the same form this class passes to mLanguage.getText.
     */
    @Override
    protected String m_getExpertCodeDescriptionText() {
        return "telefun_code_description";
    }

    @Override
    protected String m_getExpertLanguageText() {
        return "telefun_language";
    }

    @Override
    protected void m_init_ui_forExpertOf(UserModel expert) {
        // The base setup runs first, so the telefun texts and the hidden calendar button override
        // whatever it set.
        super.m_init_ui_forExpertOf(expert);
        m_initUIsForTeleFun(expert);
    }

    @Override
    protected String m_getAddToFavoriteExpertText() {
        return "add_telefun_to_favorite";
    }

    @Override
    protected String m_getRemoveFromFavoriteText() {
        return "remove_telefun_from_favorite";
    }

    @Override
    protected String m_getCallTitleDialog() {
        return "call_dialog_title_telefun";
    }

    @Override
    protected void m_init_showCaseView() {
        final Activity activity = this;
        // The tour opens on the call button with the call help text; each click on the showcase
        // moves it one step.
        mShowcaseView = new ShowcaseView.Builder(this)
                .setTarget(new ViewTarget(findViewById(R.id.btnCall)))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the counter at 0, a click moves to favorite, at 1 to the call count
                        // view, and at 2 to price while the button becomes "close". At 3 the tour
                        // hides and the counter is set to -1, which the increment below brings
                        // back to 0.
                        switch (mShowCaseViewCounter) {
                            case 0:
                                mShowcaseView.setShowcase(new ViewTarget(R.id.action_favorite, activity), true);
                                mShowcaseView.setContentTitle(mLanguage.getText("favorite"));
                                mShowcaseView.setContentText(mLanguage.getText("favorite_button_help_telefun"));
                                break;
                            case 1:
                                mShowcaseView.setShowcase(new ViewTarget(tvCall), true);
                                mShowcaseView.setContentTitle(mLanguage.getText("call_count"));
                                mShowcaseView.setContentText(mLanguage.getText("call_count_content_help_telefun"));

                                break;
                            case 2:
                                mShowcaseView.setShowcase(new ViewTarget(tvPrice), true);
                                mShowcaseView.setContentTitle(mLanguage.getText("price_telefun"));
                                mShowcaseView.setContentText(mLanguage.getText("price_content_help_telefun"));
                                mShowcaseView.setButtonText(mLanguage.getText("close"));
                                break;
                            case 3:
                                mShowcaseView.hide();
                                mShowCaseViewCounter = -1;
                                break;
                        }
                        mShowCaseViewCounter++;
                    }
                })
                .setStyle(R.style.AppTheme_ShowCaseView)
                .setContentTitle(mLanguage.getText("call"))
                .setContentText(mLanguage.getText("call_button_help_telefun"))
                .build();
        // The button reads "next" until the price step changes it to "close".
        mShowcaseView.setButtonText(mLanguage.getText("next"));

    }

    private void m_initUIsForTeleFun(UserModel mExpert) {
        // Puts the expert number into the language's telefun code format string with
        // String.format.
        mHeaderListViewHolder.btnExpertCode.setText(String.format(mLanguage.getText("format_telefun_code"), mExpert.getExpertNumber()));
        CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) btnCalendar.getLayoutParams();

        mHeaderListViewHolder.tvAboutMeContent.setText(mLanguage.getText("about_telefun"));

        // The anchor is cleared and the params are set back on the button before hiding it, so
        // CoordinatorLayout no longer positions the button against its anchor view.
        p.setAnchorId(View.NO_ID);
        btnCalendar.setLayoutParams(p);
        btnCalendar.setVisibility(View.GONE);
    }

}
