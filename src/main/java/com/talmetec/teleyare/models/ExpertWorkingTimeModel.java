/*
 * Holds one working interval for an expert: a day-of-week code plus start and end hour and minute,
 * each stored as a byte. Intervals are read from a compact text form, where ";" separates entries
 * and fromFormat parses each one as a fixed-width digit block. They travel between Android
 * components as Parcelables, written and read in one five-byte order. The minute-of-day helpers
 * and isValid compare times within a single day only.
 */
package com.talmetec.teleyare.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ExpertWorkingTimeModel implements Parcelable {
    public static final int EXPERT_STATE_ONLINE = 0;
    public static final int EXPERT_STATE_OFFLINE = 1;
    public static final int EXPERT_STATE_BUSY = 2;
    public static final int EXPERT_STATE_OFF_DAY = 4;
    private byte dayOfWeek;
    private byte fromHour, fromMin;
    private byte toHour, toMin;

    public ExpertWorkingTimeModel() {
    }

    /**
     * Valid only when the start is strictly before the end. For 09:30–17:00, 570 < 1020 gives
     * true. Equal times, or an interval crossing midnight such as 22:00–02:00, give false. Hour
     * and minute ranges are not checked.
     */
    public boolean isValid() {
        int from = this.fromHour * 60 + this.fromMin;
        int to = this.toHour * 60 + this.toMin;
        return (from < to);
    }

    /**
     * Copies through the five-argument constructor instead of super.clone, so no Cloneable
     * implementation is needed.
     */
    @Override
    public ExpertWorkingTimeModel clone() {
        return new ExpertWorkingTimeModel(this.dayOfWeek, this.fromHour, this.fromMin, this.toHour, this.toMin);
    }

    public ExpertWorkingTimeModel(byte dayOfWeek, byte fromHour, byte fromMin, byte toHour, byte toMin) {
        this.dayOfWeek = dayOfWeek;
        this.fromHour = fromHour;
        this.fromMin = fromMin;
        this.toHour = toHour;
        this.toMin = toMin;
    }

    public byte getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(byte dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * The int overloads cast to byte, so values outside -128..127 wrap: 200 becomes -56.
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = (byte) dayOfWeek;
    }

    public byte getFromHour() {
        return fromHour;
    }

    public void setFromHour(byte fromHour) {
        this.fromHour = fromHour;
    }

    public void setFromHour(int fromHour) {
        this.fromHour = (byte) fromHour;
    }

    public byte getFromMin() {
        return fromMin;
    }

    public void setFromMin(byte fromMin) {
        this.fromMin = fromMin;
    }

    public void setFromMin(int fromMin) {
        this.fromMin = (byte) fromMin;
    }

    public byte getToHour() {
        return toHour;
    }

    public void setToHour(byte toHour) {
        this.toHour = toHour;
    }

    public void setToHour(int toHour) {
        this.toHour = (byte) toHour;
    }

    public byte getToMin() {
        return toMin;
    }

    public void setToMin(byte toMin) {
        this.toMin = toMin;
    }

    public void setToMin(int toMin) {
        this.toMin = (byte) toMin;
    }

    /**
     * Bytes are promoted to int before multiplying, so 23 * 60 + 59 = 1439 does not overflow.
     */
    public int getFromMinutesOfDay() {
        return getFromHour() * 60 + getFromMin();
    }

    public int getToMinutesOfDay() {
        return getToHour() * 60 + getToMin();
    }

    /**
     * Blank entries are skipped and malformed ones dropped, because fromFormat returns null for
     * them. A null input throws inside the try and yields an empty list. Entries are not trimmed
     * before parsing.
     */
    public static ArrayList<ExpertWorkingTimeModel> fromRawWorkingDays(String rawWorkingDays) {
        ArrayList<ExpertWorkingTimeModel> rt = new ArrayList<>();
        try {
            String[] workingDays = rawWorkingDays.split(";");
            for (String workingDay : workingDays) {
                if (!workingDay.trim().equals("")) {
                    ExpertWorkingTimeModel expertWorkingTimeModel = fromFormat(workingDay);
                    if (expertWorkingTimeModel != null)
                        rt.add(expertWorkingTimeModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rt;
    }

    /**
     * Fixed layout: char 0 is the day, then 1–2 start hour, 3–4 start minute, 5–6 end hour and 7–8
     * end minute. "109301700" gives day 1, 09:30 to 17:00. Extra trailing characters are ignored.
     * Shorter strings or a leading space make parsing throw, which returns null.
     */
    public static ExpertWorkingTimeModel fromFormat(String format) {
        ExpertWorkingTimeModel expertWorkingTimeModel = null;
        try {
            expertWorkingTimeModel = new ExpertWorkingTimeModel();
            expertWorkingTimeModel.setDayOfWeek(Byte.parseByte(format.substring(0, 1)));
            expertWorkingTimeModel.setFromHour(Byte.parseByte(format.substring(1, 3)));
            expertWorkingTimeModel.setFromMin(Byte.parseByte(format.substring(3, 5)));
            expertWorkingTimeModel.setToHour(Byte.parseByte(format.substring(5, 7)));
            expertWorkingTimeModel.setToMin(Byte.parseByte(format.substring(7, 9)));
        } catch (Exception e) {
            e.printStackTrace();
            expertWorkingTimeModel = null;
        }
        return expertWorkingTimeModel;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order requires
     * changing the other.
     */
    public ExpertWorkingTimeModel(Parcel in) {
        dayOfWeek = in.readByte();
        fromHour = in.readByte();
        fromMin = in.readByte();
        toHour = in.readByte();
        toMin = in.readByte();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(dayOfWeek);
        dest.writeByte(fromHour);
        dest.writeByte(fromMin);
        dest.writeByte(toHour);
        dest.writeByte(toMin);
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ExpertWorkingTimeModel createFromParcel(Parcel in) {
            return new ExpertWorkingTimeModel(in);
        }

        @Override
        public ExpertWorkingTimeModel[] newArray(int size) {
            return new ExpertWorkingTimeModel[size];
        }
    };
}
