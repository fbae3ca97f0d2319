/*
 * Stand-in for the QQ SMS billing SDK, which cannot be had here. It holds only the members
 * GameCanvas calls and answers as an SDK with no paid order: the fee settings come from the
 * MIDlet's .jad properties (QQSMS-FeeMode, QQSMS-Number, QQSMS-Channel1, QQSMS-Channel2,
 * QQSMS-InterChannel, QQSMS-Term, QQSMS-QQ), and nothing it answers unlocks anything. The
 * message itself is sent by GameCanvas through javax.wireless.messaging.
 */
package com.qq.sms;

import javax.microedition.midlet.MIDlet;

public final class QQSMS
{
    MIDlet midlet;

    public QQSMS(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /** 1 = fixed fee codes from getDoFeeCode, anything else = the composed request message. */
    public final int getFeeMode()
    {
        try
        {
            return Integer.parseInt(setting("QQSMS-FeeMode", "0"));
        }
        catch (NumberFormatException ex)
        {
            return 0;
        }
    }

    /** The order message of fee type type and its number: { message, number }. */
    public final String[] getDoFeeCode(int type, int product)
    {
        return new String[] {"FEE " + type + " " + product, setting("QQSMS-Number", "10660000")};
    }

    /** The request message head for kind kind and its number: { message, number }. */
    public final String[] requestSMS(int kind)
    {
        return new String[] {"REQ " + kind, setting("QQSMS-Number", "10660000")};
    }

    public final String getChannelFirst()
    {
        return setting("QQSMS-Channel1", "0");
    }

    public final String getChannelSecond()
    {
        return setting("QQSMS-Channel2", "0");
    }

    public final String getInterChannel()
    {
        return setting("QQSMS-InterChannel", "0");
    }

    public final String getTerm()
    {
        return setting("QQSMS-Term", "0");
    }

    public final String getQQ()
    {
        return setting("QQSMS-QQ", "0");
    }

    private final String setting(String name, String otherwise)
    {
        String value = midlet == null ? null : midlet.getAppProperty(name);
        return value == null ? otherwise : value;
    }
}
