/*
 * Lists the callbacks through which the command handlers hand decoded packets to the service.
 * Offline notes arrive as reportSyncStart, any number of reportSyncData calls, then
 * reportSyncNoteEnd. Matrix blocks arrive likewise as reportMatrixDataSyncStart,
 * reportMatrixDataSync calls and reportMatrixDataSyncFinished, and the service buffers the bytes
 * between them.
 */
package cn.renrador.pen.service;

import cn.renrador.pen.model.RobotDevice;
import cn.renrador.pen.model.matrix.HardwareOffset;
import cn.renrador.pen.model.matrix.MatrixBlockInfo;
import cn.renrador.pen.model.matrix.MatrixOfflineInfo;

/**
 * What the packet handlers report to the pen service.
 */
public interface RobotServiceContract {

    interface ServicePresenter {

        /**
         * Null until a GATT connection is made and again after it drops, so a caller must allow
         * for null.
         */
        RobotDevice getConnectedDevice();

        /** 0x91: the pen's details; firmware versions are major << 8 | minor. */
        void reportDeviceInfo(int battery, int noteCount, int decodeType, int mcuVer, int bleVer);

        void reportOffsetData(HardwareOffset offset);

        void reportBattery(int battery);

        /** 0x95: live points as 5-byte records. */
        void reportPoints(byte[] records);

        /** 0x96: x and y in 1/128 matrix units. */
        void reportMatrixPoint(int state, int x, int y, int pressure);

        void reportPageNumber(long page);

        void reportPageNumberAndCategory(long page, int category);

        void reportKeyEvent(int keyCode);

        void reportPenState(int state);

        void reportSleepTime(int minutes);

        void reportCleanState(int state);

        void reportSyncStart();

        /** 0xA1: offline note data as 5-byte records. */
        void reportSyncData(byte[] records);

        void reportSyncNoteEnd(int notesLeft);

        void reportBookInfo(int index, int bookId, byte frontOrBack);

        /**
         * Its first block number is kept and reported again when a later delete finishes.
         */
        void reportMatrixOfflineInfo(MatrixOfflineInfo info);

        void reportMatrixCameraInfo(int aecSet, int spaceSet, int gainSet, int vcmSet);

        void reportMatrixDataSyncStart(MatrixBlockInfo info);

        void reportMatrixDataSync(byte[] data);

        void reportMatrixDataSyncFinished(int blockNum);

        void reportMatrixDataDelFinished(boolean success);

        void reportSetMatrixDecodeTypeRes(boolean success);

        void reportPenOnlyPosition(byte[] data);
    }
}
