package com.lanlebex.payment.alipay;

public final class R
{
    private R() {
    }
}
