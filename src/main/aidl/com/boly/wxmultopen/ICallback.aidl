package com.boly.wxmultopen;

interface ICallback {
    void callback(String result);
}
