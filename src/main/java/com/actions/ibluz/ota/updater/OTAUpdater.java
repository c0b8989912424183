/*
 * Runs an over-the-air firmware update as a request and reply exchange with a device. Each
 * outgoing command is wrapped by OtaPacket.buildPacket and passed to the send listener. Each
 * incoming frame arrives through onReceive, is unpacked in parseFrame and is dispatched by its
 * answer key in handleResponse. startUpdate handshakes the first part, and a ready reply starts a
 * loop in which each machine-state answer decides whether to send the next package, resend the
 * same one, move to the next part, finish, or report an error. The updating flag and a 2-second
 * retry task on the Handler keep that loop going or end it.
 */
package com.actions.ibluz.ota.updater;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.actions.ibluz.manager.BluzManagerData.CommandType;

import firmware.FirmwarePartSource;
import firmware.PartManagerSet;

import merge.HexDump;
import merge.HexDump.ByteUtils;
import merge.HexDump.NumberBytes;
import merge.OtaPacket;

import java.util.List;

public class OTAUpdater implements OnReceiveOtaDataListener {

    public static final int PER_PACKAGE_SIZE = 512;
    /**
     * Error codes passed to OnUpdateListener.onUpdateError: 1, 2 and 5 come from shake answers, 4
     * from a machine-state answer, and ERROR_UNKNOWN from any exception thrown while handling a
     * frame.
     */
    public static final int ERROR_FW_TOO_LARGE = 0x1;
    public static final int ERROR_FW_MISMATCH = 0x2;
    public static final int ERROR_VERSION_NAME_ILLEGAL = 0x3;
    public static final int ERROR_PART_CHEKSUM_FAIL = 0x4;
    public static final int ERROR_PART_VERIFY_FAIL = 0x5;


    public static final int ERROR_UNKNOWN = 0x99;

    private final Context context;
    /**
     * Command and answer keys, built once in the constructor by OtaPacket.buildKey from a command
     * type and a number; a query and its answer share the number, and handleResponse matches
     * incoming keys against the ans* values.
     */
    private int cmdCheckFwVersion;
    private int ansFwVersion;
    private int cmdSendShake;
    private int cmdSendVerify;
    private int cmdCheckShake;
    private int ansShake;
    private int cmdSendData;
    private int cmdCheckMachineState;
    private int ansMachineState;
    private int cmdFinishUpdate;
    private int cmdConfirmReboot;
    private int cmdResetMachine;
    private int cmdSendVram;
    private PartManagerSet partDataManager;
    /**
     * True while the package loop runs. A ready or resume shake answer sets it, but only when it
     * was false. suspendUpdate, the move between parts, completion, a device error and any
     * exception thrown while handling a frame clear it. While it is false, machine-state answers
     * are dropped.
     */
    private boolean updating;
    /**
     * Part now being sent; taken from the part set in startUpdate and advanced with getNextPartId
     * once the last package of a non-final part is acknowledged.
     */
    private byte currentPartId;
    private Handler handler;
    private short machinePid;
    private short machineVid;
    /**
     * Filled, together with the ids above, by the firmware-version answer.
     */
    private char[] machineVersion;
    private char[] moduleNum;
    /**
     * Module number reported when the version answer is 8 bytes or shorter.
     */
    private String defaultVersion = "UNKNOWN";
    private byte[] verifyData;
    /**
     * Copied from the Update in startUpdate; when it is false or verifyData is null, sendVerify
     * sends nothing.
     */
    private boolean verifyMagic;

    /**
     * Retry for a lost machine-state query: sendCheckMachineState schedules this task 2 seconds
     * ahead, and running it schedules it again, so the query repeats every 2 seconds until an
     * answer arrives and removeCallbacks cancels it.
     */
    Runnable checkStateTask = new Runnable() {
        @Override
        public void run() {
            sendCheckMachineState();
        }
    };

    public OTAUpdater(Context context, OnSendOtaDataListener sendListener) {
        Log.i("OTAUpdater", "ibluz version: 1.2.6");

        this.context = context;
        cmdCheckFwVersion = OtaPacket.buildKey(CommandType.QUE, 112);
        ansFwVersion = OtaPacket.buildKey(CommandType.ANS, 112);
        cmdSendShake = OtaPacket.buildKey(CommandType.SET, 112);

        cmdSendVerify = OtaPacket.buildKey(CommandType.SET, 118);
        cmdCheckShake = OtaPacket.buildKey(CommandType.QUE, 114);
        ansShake = OtaPacket.buildKey(CommandType.ANS, 114);
        //发送数据带反回数据包的
        cmdSendData = OtaPacket.buildKey(CommandType.SET, 113);
        //维持升级指令
        cmdCheckMachineState = OtaPacket.buildKey(CommandType.QUE, 113);
        ansMachineState = OtaPacket.buildKey(CommandType.ANS, 113);
        cmdFinishUpdate = OtaPacket.buildKey(CommandType.SET, 116);
        //重启设备
        cmdConfirmReboot = OtaPacket.buildKey(CommandType.SET, 114);
        //重置设备
        cmdResetMachine = OtaPacket.buildKey(CommandType.SET, 115);
        //vram
        cmdSendVram = OtaPacket.buildKey(CommandType.SET, 117);
        this.sendListener = sendListener;
        // Handler() binds to the Looper of the constructing thread, so the updater must be built
        // on a thread that has one, and the retry task runs there.
        handler = new Handler();
    }

    /**
     * 获取固件版本
     */
    public void getFirmWareVersion(OnCheckFirmwareListener listener) {
        // Stored before the query goes out, because the version answer calls this listener.
        this.checkFwListener = listener;
        sendCheckFwVersion();
    }

    /**
     * 开始升级
     */
    public void startUpdate(Update update) {
        Log.d("OTAUpdater", "startUpdate() called with: "
                + " listener = [" + update.getListener() + "]");
        // The part set must exist before the current part id and shake data are read from it, and
        // the verify fields must be set before sendShakeForPart, because sendVerify reads them.
        initPartManagers(update.getPartManagers());
        currentPartId = partDataManager.getCurrentPartId();
        updateListener = update.getListener();
        verifyMagic = update.isVerifyMagic();
        verifyData = update.getVerifyData();
        sendShakeForPart(currentPartId);
    }


    public void suspendUpdate() {
        Log.d("OTAUpdater", "suspendUpdate() called with: ");
        // Only clears the flag. The next machine-state answer is then dropped, which ends the
        // loop. A retry that is already scheduled still sends one more query.
        updating = false;
    }

    //发送确认重启命令
    public void confirmUpdateAndReboot() {
        sendConfirmReboot();
    }

    public void resetMachineData() {
        sendResetMachine();
    }

    public void updateVram(byte[] data) {
        sendVram(data);
    }

    public boolean isUpdating() {
        return updating;
    }

    /**
     * Dispatch uses only key and data; answers with any other key fall through and are ignored.
     */
    private void handleResponse(int key, int length, int id, byte[] data) {
        //如果是固件版本
        if (key == ansFwVersion) {
            Log.i("OTAUpdater", "keyAnsVersion length" + data.length);
            Log.i("OTAUpdater", "keyAnsVersion " + HexDump.toHexString(data, data.length));
            // Version answer layout: product id (2 bytes), version id (2), version (4) and, only
            // when more than 8 bytes arrived, an 8-byte module number. For example, a 16-byte
            // answer gives a module number from bytes 8 to 15, and an 8-byte answer gives UNKNOWN.
            int offset = 0;
            //获取产品ID
            machinePid = NumberBytes.readShort(data, offset);
            offset += 2;
            //获取版本id
            machineVid = NumberBytes.readShort(data, offset);
            offset += 2;
            //获取版本号
            machineVersion = ByteUtils.readChars(data, offset, 4);
            offset += 4;
            if (data.length > 8) {
                moduleNum = ByteUtils.readChars(data, offset, 8);
                offset += 8;
            } else {
                moduleNum = defaultVersion.toCharArray();
            }
            Log.i("OTAUpdater", "keyAnsVersion machinePID :" + machinePid + "machineVID :" + machineVid + "machineVersion :" + String.valueOf(machineVersion).trim() + "moduleNum :" + String.valueOf(moduleNum).trim());

            checkFwListener.onCheckFWVersionSuccess(String.valueOf(machineVersion).trim(), String.valueOf(moduleNum).trim());
        } else if (key == ansShake) {
            Log.i("OTAUpdater", "keyAnsShake length " + data.length);
            Log.i("OTAUpdater", "keyAnsShake " + HexDump.toHexString(data, data.length));
            // Shake answer layout: state byte, reserved byte, next package id (2), next offset
            // (4), part id, package state, then 6 reserved bytes; only the state byte is acted on.
            int offset = 0;
            //reply
            byte shakeStateData = data[offset];
            offset++;
            // reserved byte
            offset++;
            short nextDataPackageId = NumberBytes.readShort(data, offset);
            offset += 2;
            int nextDataOffset = NumberBytes.readInt(data, offset);
            offset += 4;
            byte partId = data[offset];
            offset++;
            byte dataPackageState = data[offset];
            offset++;
            // reserved bytes
            offset += 6;
            Log.i("OTAUpdater", "keyAnsShake shakeStateData :" + shakeStateData);
            // States 2 and 5 start polling, 0 and 1 repeat the whole handshake, and 3, 4 and 6 are
            // reported as errors without touching updating; any other value does nothing.
            switch (shakeStateData) {
                case 2:
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_READY");
                    // prepare send file
                    if (!updating) {
                        // 停止升级时,不能发数据
                        sendCheckMachineState();
                        updating = true;
                    }
                    break;
                case 0:
                case 1:
                    sendShakeForPart(partDataManager.getCurrentPartId());
                    break;
                case 5: {
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_RESUME_BROKEN");
                    if (!updating) {
                        sendCheckMachineState();
                        updating = true;
                    }
                    break;
                }
                case 3: {
                    updateListener.onUpdateError(ERROR_FW_TOO_LARGE);
                    break;
                }
                case 4: {
                    updateListener.onUpdateError(ERROR_FW_MISMATCH);
                    break;
                }
                case 6: {
                    Log.i("OTAUpdater", "keyAnsShake :SHAKE_STATE_VERIFY_FAILED");
                    updateListener.onUpdateError(ERROR_PART_VERIFY_FAIL);
                    break;
                }
            }
        } else if (key == ansMachineState) {
            //如果是维持升级命令
            handler.removeCallbacks(checkStateTask);
            if (!updating) {
                // 停止更新时不再发信号
                return;
            }
            Log.i("OTAUpdater", "keyAnsStatus length " + data.length);
            Log.i("OTAUpdater", "keyAnsStatus " + HexDump.toHexString(data, data.length));
            // State answer layout: product id (2), version id (2), version (4), acknowledged
            // package number (2), part id, package state.
            int offset = 0;
            //get pid
            short PID = NumberBytes.readShort(data, offset);
            offset += 2;
            //get vid
            short VID = NumberBytes.readShort(data, offset);
            offset += 2;
            //get version
            char[] version = ByteUtils.readChars(data, offset, 4);
            offset += 4;
            //get current package num
            short dataPackageNum = NumberBytes.readShort(data, offset);
            offset += 2;
            //get partId
            byte partId = data[offset];
            offset++;
            byte dataPackageState = data[offset];
            offset++;
            Log.i("OTAUpdater", "keyAnsStatus PID :" + PID + " VID :" + VID + " Version :" + String.valueOf(version) + " dataPackageNum :" + dataPackageNum + " of " + partDataManager.getPackageCount(partId) + " partId: " + partId + " dataPackageState: " + dataPackageState);

            // Package state 1 means the named package was accepted, 0 means it must be resent, 2
            // means the update completed and the device rebooted, and 3 means a checksum error and
            // reset.
            switch (dataPackageState) {
                case 1:
                    //request next package
                    updateListener.onUpdateProgress(dataPackageNum, partDataManager.getPackageCount(partId), partId);
                    // Package numbers run from 0 to count-1. With 10 packages, an answer naming 3
                    // sends package 4, while an answer naming 9 fails the test and ends the part.
                    if (dataPackageNum < partDataManager.getPackageCount(partId) - 1) {
                        Log.i("OTAUpdater", "correct " + dataPackageNum + "send next");
                        short sendDataPackageNum = (short) (dataPackageNum + 1);
                        sendPackage(partDataManager.getPackageData(partId, sendDataPackageNum));
                        sendCheckMachineState();
                    } else {
                        if (partDataManager.isLastPart(partId)) {
                            Log.i("OTAUpdater", "last part ,send finish ");
                            //no more part,finish, wait for complete
                            sendFinishUpdate();
                            sendCheckMachineState();
                        } else {
                            //last package,but not last part
                            updating = false;
                            Log.i("OTAUpdater", "not last part,shake next part  ");
                            currentPartId = partDataManager.getNextPartId(partId);
                            sendShakeForPart(currentPartId);
                        }
                    }
                    break;
                case 0:
                    Log.i("OTAUpdater", "wrong " + dataPackageNum + "resend");
                    // Resends the same package number the device rejected, then polls again.
                    sendPackage(partDataManager.getPackageData(partId, dataPackageNum));
                    sendCheckMachineState();
                    break;
                case 2:
                    Log.i("OTAUpdater", "PACKAGE_STATE_COMPLETE_AND_REBOOT ");
                    //release resource
                    updating = false;
                    // Part data is released before the listener is told the update completed.
                    partDataManager.release();
                    updateListener.onUpdateComplete();
                    break;
                case 3:
                    Log.i("OTAUpdater", "PACKAGE_STATE_ERROR_AND_RESET ");
                    updating = false;
                    updateListener.onUpdateError(ERROR_PART_CHEKSUM_FAIL);
                    break;
            }
        }
    }

    @Override
    public void onReceive(byte[] data) {
        parseFrame(data);
    }

    public void release() {
        handler.removeCallbacks(checkStateTask);
    }

    OnSendOtaDataListener sendListener;
    private OnCheckFirmwareListener checkFwListener;
    private OnUpdateListener updateListener;

    /**
     * handle data from remote
     */
    private void parseFrame(byte[] frame) {
        short keyCode;
        int predefinedData;
        short length;
        int partId;
        byte[] data = new byte[0];
        int offset = 0;

        //parse  isValidHead
        short validHead = ByteUtils.readShort(frame, offset);
        if (!OtaPacket.isValidHead(validHead)) {
            //not valid head,ignore
            Log.i("OTAUpdater", "not ValidHead head" + validHead);
            return;
        }
        offset += 2;
        // 2byte
        short reserve = ByteUtils.readShort(frame, offset);
        offset += 2;
        //parse isValidKey
        keyCode = ByteUtils.readShort(frame, offset);
        if (!OtaPacket.isValidKey(keyCode)) {
            //not valid key,ignore
            Log.i("OTAUpdater", "not ValidKey key" + keyCode);
            return;
        }
        offset += 2;
        //get data length
        length = NumberBytes.readShort(frame, offset);
        offset += 2;
        //get part id
        partId = NumberBytes.readShort(frame, offset);
        offset += 4;
        //get predefined data
        predefinedData = NumberBytes.readShort(frame, offset);
        offset += 4;
        // For example, a length field of 24 gives an 8-byte payload copied from frame[16..23].
        // A length of 16 or less leaves data empty.
        length -= OtaPacket.HEADER_LENGTH;
        //if data has data,try to parse data
        if (length > 0) {
            data = new byte[length];
            for (int i = 0; i < data.length; i++) {
                data[i] = frame[OtaPacket.HEADER_LENGTH + i];
            }
        }
        try {
            // An answer shorter than its expected layout makes the array reads in handleResponse
            // throw, and the throw is caught here.
            handleResponse(keyCode, partId, predefinedData, data);
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag stops the loop, because later state answers are then dropped.
            updating = false;
            // A version answer can fail before any update has set a listener.
            if (updateListener != null) {
                updateListener.onUpdateError(ERROR_UNKNOWN);
            }
        }
    }

    private void initPartManagers(List<FirmwarePartSource> partManagers) {

        partDataManager = new PartManagerSet(partManagers);
    }

    /**
     * packet send opt
     */
    private void sendPackage(byte[] data) {
        Log.i("OTAUpdater", "sendData " + HexDump.toHexString(data, data.length));
        // Every package goes out with zero header fields; the following state answer names which
        // package the device acknowledged.
        sendListener.onSend(OtaPacket.buildPacket(cmdSendData, 0, 0, data));
    }

    private void sendShakeForPart(byte partId) {
        // Shake, optional verify and shake-status query are sent back to back without waiting;
        // only the status answer decides what happens next.
        sendShake(partDataManager.getShakeData(partId));

        sendVerify(verifyData);
        sendCheckShakeStatus();
    }

    private void sendShake(byte[] data) {
        Log.i("OTAUpdater", "shake " + HexDump.toHexString(data, data.length));
        Log.i("OTAUpdater", "shake all" + HexDump.toHexString(OtaPacket.buildPacket(cmdSendShake, 0, 0, data), OtaPacket.buildPacket(cmdSendShake, 0, 0, data).length));
        sendListener.onSend(OtaPacket.buildPacket(cmdSendShake, 0, 0, data));
    }

    private void sendVerify(byte[] data) {
        Log.i("OTAUpdater", "isVerify: " + verifyMagic + " isVerify data null: " + (data == null ? "true" : "false"));
        if (!verifyMagic || data == null) {
            return;
        }
        Log.i("OTAUpdater", "verify " + HexDump.toHexString(data, data.length));
        Log.i("OTAUpdater", "verify all" + HexDump.toHexString(OtaPacket.buildPacket(cmdSendVerify, 0, 0, data), OtaPacket.buildPacket(cmdSendVerify, 0, 0, data).length));
        sendListener.onSend(OtaPacket.buildPacket(cmdSendVerify, 0, 0, data));
    }

    private void sendCheckFwVersion() {
        Log.i("OTAUpdater", "checkFWVersion");
        // Queries carry no payload.
        sendListener.onSend(OtaPacket.buildPacket(cmdCheckFwVersion, 0, 0, null));
    }

    private void sendCheckShakeStatus() {
        Log.i("OTAUpdater", "checkShakeStatus");
        sendListener.onSend(OtaPacket.buildPacket(cmdCheckShake, 0, 0, null));
    }

    private void sendCheckMachineState() {
        Log.i("OTAUpdater", "checkMachineState");
        //防止命令丢失停止ota 流程
        handler.postDelayed(checkStateTask, 2000);
        sendListener.onSend(OtaPacket.buildPacket(cmdCheckMachineState, 0, 0, null));
    }

    private void sendFinishUpdate() {
        Log.i("OTAUpdater", "finishUpdate");
        sendListener.onSend(OtaPacket.buildPacket(cmdFinishUpdate, 0, 0, null));
    }

    private void sendConfirmReboot() {
        sendListener.onSend(OtaPacket.buildPacket(cmdConfirmReboot, 0, 0, null));
    }

    private void sendResetMachine() {
        sendListener.onSend(OtaPacket.buildPacket(cmdResetMachine, 0, 0, null));
    }

    private void sendVram(byte[] vram) {
        sendListener.onSend(OtaPacket.buildPacket(cmdSendVram, 0, 0, vram));
    }

}
