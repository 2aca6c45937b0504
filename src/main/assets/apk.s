1 com.tencent.mm
