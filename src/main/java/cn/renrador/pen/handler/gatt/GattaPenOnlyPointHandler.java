/*
 * Repacks a 12-byte 0x80 frame into a sequence byte plus three bytes of coordinate bits and
 * reports them as a pen-only position. Anything else goes to the next handler, if one is set.
 */
package cn.renrador.pen.handler.gatt;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/**
 * 笔笔尖坐标解码Handler
 */
public class GattaPenOnlyPointHandler extends RobotHandler<byte[]> {

    public GattaPenOnlyPointHandler(RobotServiceContract.ServicePresenter params) {
        super(params);
    }


    @Override
    public void handle(byte[] datas) {
        if (datas.length == 12 && datas[1] == (byte) 0x80) {

            byte[] data = new byte[4];

            data[0] = datas[7]; //包序号

            data[1] = (byte) (0x3f & (datas[6] & 0x3f) & 0xff);  // Y低6位
            // The top two bits of byte 6 join the bits of byte 5 shifted up by two. For example,
            // 0xC5 and 0x01 give 0x07.
            data[2] = (byte) ((((datas[6] & 0xff) >>> 6) | (datas[5] << 2)) & 0xff); // Y高8位
            data[3] = (byte) ((((datas[5] & 0xff) >>> 6) | (datas[4] << 2)) & 0x3f); // X

            //Y轴坐标为标准坐标
            servicePresenter.reportPenOnlyPosition(data);

        } else if (nextHandler != null) {
            nextHandler.handle(datas);
        }
    }
}
