package com.boly.wxmultopen;

interface IPayUpdateState {
}
