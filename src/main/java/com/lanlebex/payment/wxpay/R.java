package com.lanlebex.payment.wxpay;

public final class R
{
    private R() {
    }
}
