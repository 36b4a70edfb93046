/*
 * Reads a 32-bit little-endian page number from bytes 3-6 of a 0x97 packet. It reports the page
 * alone or with a category byte, depending on the declared length.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

/** PageNumber 0x97 */
public class HandleCMD_97 extends RobotHandler<byte[]> {

    public HandleCMD_97(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x97) {
            // 5 payload bytes: page and category; exactly 4: page only.
            int len = datas[2] & 0xff;
            if (datas.length < 7 || len < 4) return;
            // The mask turns the signed int into an unsigned value: FF FF FF FF gives 4294967295,
            // not -1.
            long page = bytesHelper.bytesToInteger(datas[6], datas[5], datas[4], datas[3]) & 0xffffffffL;
            // len 4 reports the page only. len 5 or more reports byte 7 as the category, and is
            // dropped when the packet stops at 7 bytes.
            if (len == 4) {
                servicePresenter.reportPageNumber(page);
            } else if (datas.length > 7) {
                servicePresenter.reportPageNumberAndCategory(page, bytesHelper.bytesToInteger(datas[7]));
            }
        } else {
            nextHandler.handle(datas);
        }
    }
}
