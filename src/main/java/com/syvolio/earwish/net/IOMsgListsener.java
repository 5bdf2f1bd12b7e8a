package com.syvolio.earwish.net;

/**
 * Events from EarNetMsgClient about the link state, device info, battery and crop area, delivered
 * to each registered listener in turn.
 */
public interface IOMsgListsener {
    //电量值为-1，显示未知。
    public  void onReceivedBatteryInfo(int vol);
    public  void onReceivedDevicedInfo(String info);
    public void onDisconected();
    public  void onConnectFailed();
    public  void onConnected();
    public void onReceivedAttrValue(int aType, int aValue);
    void onReceivedImgCrop(int x1, int y1, int width, int height);
}
