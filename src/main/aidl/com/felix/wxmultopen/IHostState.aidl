package com.felix.wxmultopen;

interface IHostState {
    boolean isMemberOutOfDate();
}
