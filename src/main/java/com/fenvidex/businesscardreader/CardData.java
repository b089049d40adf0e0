package com.fenvidex.businesscardreader;

import android.content.Context;

// SKELETON: to be written (issue 4)
public class CardData {
    public static String corectMegaplanPhone(String phone) { return phone; }

    public boolean sendToCrm(Context context) { return false; }
}
