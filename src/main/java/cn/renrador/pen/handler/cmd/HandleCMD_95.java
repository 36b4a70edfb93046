/*
 * Sends the whole 5-byte point records of a 0x95 packet, as a copied array, to reportPoints. Other
 * packets go down the chain.
 */
package cn.renrador.pen.handler.cmd;

import cn.renrador.pen.handler.RobotHandler;
import cn.renrador.pen.service.RobotServiceContract;

import java.util.Arrays;

/** Points 0x95 */
public class HandleCMD_95 extends RobotHandler<byte[]> {

    public HandleCMD_95(RobotServiceContract.ServicePresenter params) {
        super(params);
    }

    @Override
    public void handle(byte[] datas) {
        if (datas[1] == (byte) 0x95) {
            // Whole 5-byte records only; a trailing partial record is dropped.
            int len = datas[2] & 0xff;
            // For example, len 12 in a 15-byte packet copies bytes 3 to 12, which is two records.
            // A len under 5, or a packet shorter than it declares, is dropped.
            if (datas.length < 3 + len || len < 5) return;
            servicePresenter.reportPoints(Arrays.copyOfRange(datas, 3, 3 + len - len % 5));
        } else {
            nextHandler.handle(datas);
        }
    }
}
