/*
 * Base of a chain of responsibility for raw pen packets. Each subclass checks byte 1 for its
 * command code; on a match it decodes the payload and reports to the shared service presenter,
 * otherwise it passes the packet to nextHandler. The chain's order comes from setNextHandler
 * calls. A packet that reaches a link with no nextHandler set throws NullPointerException. Every
 * link reads byte 1, so packets shorter than 2 bytes throw ArrayIndexOutOfBoundsException.
 */
package cn.renrador.pen.handler;

import cn.renrador.pen.service.RobotServiceContract;

/**
 * One link of the packet handler chain: a handler takes the packets it knows and hands every
 * other packet to nextHandler.
 */
public abstract class RobotHandler<T> {

    protected RobotServiceContract.ServicePresenter servicePresenter;
    protected RobotHandler<T> nextHandler;
    protected final BytesHelper bytesHelper = new BytesHelper();

    public RobotHandler(RobotServiceContract.ServicePresenter params) {
        this.servicePresenter = params;
    }

    public void setNextHandler(RobotHandler<T> nextHandler) {
        this.nextHandler = nextHandler;
    }

    public abstract void handle(T datas);

    public static class BytesHelper {
        /**
         * Unsigned bytes joined into one number, the first byte most significant.
         */
        public int bytesToInteger(byte... bytes) {
            // Handlers pass bytes high first, so they list little-endian fields in reverse. For
            // example, (0x03, 0xE8) gives 1000. Four bytes with the top bit set give a negative
            // int.
            int value = 0;
            for (byte b : bytes) {
                value = value << 8 | (b & 0xff);
            }
            return value;
        }
    }
}
