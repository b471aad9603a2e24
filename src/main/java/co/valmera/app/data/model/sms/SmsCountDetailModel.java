package co.valmera.app.data.model.sms;

import java.util.ArrayList;

/**
 * The backend's SMS count for a text: how many SMS units it takes and how full the last one is.
 */
public class SmsCountDetailModel {
    private Integer smsLength;
    private Float smsPercentage;
    private ArrayList<String> infoMessageList;

    public Integer getSmsLength() {
        return smsLength;
    }

    public Float getSmsPercentage() {
        return smsPercentage;
    }

    public ArrayList<String> getInfoMessageList() {
        return infoMessageList;
    }
}
