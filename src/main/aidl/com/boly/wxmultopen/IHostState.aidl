package com.boly.wxmultopen;

interface IHostState {
    boolean isMemberOutOfDate();
}
