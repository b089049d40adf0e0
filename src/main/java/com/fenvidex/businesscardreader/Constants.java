/*
 * Holds the AWS region constant and two bucket folder prefixes, each ending in a slash so a file
 * name can follow directly.
 */
package com.fenvidex.businesscardreader;

import com.amazonaws.regions.Regions;

public class Constants {
    public static final Regions AMAZON_REGION = Regions.US_EAST_1;
    public static final String BUCKET_SUB_DIR_LOGS = "logs/";
    public static final String BUCKET_SUB_DIR_BUY_CLICK = "buyclick/";
}
