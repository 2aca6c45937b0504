package com.felix.wxmultopen;

interface IPayUpdateState {
}
