package com.lanlebex.payment.base;

public final class R
{
    private R() {
    }
}
