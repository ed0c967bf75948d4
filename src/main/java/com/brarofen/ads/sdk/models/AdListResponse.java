/*
 * Ad-list reply: the returned ads plus any error entries, each with a code and a message.
 */
package com.brarofen.ads.sdk.models;

import java.util.List;

public class AdListResponse {
    public List<Ad> ads;
    public Error[] errors;

    public static class Error {

        public int code;
        public String msg;

    }
}
