package com.elvalio.itelmobiledialer.data;

/**
 * One SMS in the log. status is 0 when the server confirmed it, 1 when it could not be sent.
 */
public class SmsRecord
{
    public String number;
    public long time;
    public String message;
    public int status;
}
