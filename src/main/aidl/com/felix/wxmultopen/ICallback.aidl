package com.felix.wxmultopen;

interface ICallback {
    void callback(String result);
}
