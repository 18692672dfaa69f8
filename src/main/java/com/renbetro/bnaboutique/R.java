package com.renbetro.bnaboutique;

public final class R {
}
