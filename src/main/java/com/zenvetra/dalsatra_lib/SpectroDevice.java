package com.zenvetra.dalsatra_lib;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * <h1>Spectrophotometer Device class</h1>
 * <p>Represents a connection to a Spectro device.</p>
 * <p>Manages connection establishment, discovery of BLE services, and initialization,
 * which involves reading from all readable characteristics.</p>
 * <p>Characteristics are read from a queue.</p>
 */
public class SpectroDevice extends DalsaTraConnection {
   // Private fields
   private static final String TAG;
   /**
    * Written unchanged to the command characteristic by writeUnlockCommand once the notification
    * descriptors are written.
    */
   private static final byte[] UNLOCK_PAYLOAD;       // Unlock key

   // Device control
   private Command pendingCommand = Command.none;
   /**
    * Null unless set elsewhere; every notify helper that uses it is guarded by a null check at the
    * call site, except notifyErrorCode and notifyScanTimeError.
    */
   private StatusListener statusListener;
   private DataListener dataListener;
   private int scanCount;

   // Scan state
   private ArrayList<String> scanCharacteristicUuids;
   /**
    * True only when the main service exposes all three per-mode characteristics (see
    * onServicesDiscovered); this decides whether one scan covers every mode or each mode gets its
    * own scan.
    */
   private boolean multiScanSupported;
   /**
    * One result per requested mode, rebuilt by each scan request; incoming scan data is routed
    * into these objects.
    */
   private EnumMap<ScanMode, SpectrumData> modeResults;
   /**
    * The last element is the mode whose scan is in flight: sendNextScan and the data handlers
    * peekLast, and finishCommand pollLast only after that scan's reads drain.
    */
   private ArrayDeque<ScanMode> scanQueue;

   // Setting state
   private ArrayList<String> settingCharacteristicUuids;
   private ArrayDeque<Short> pendingSettingKeys;
   private ResponseData pendingSetting;
   /**
    * Stops sendNextSetting from starting the connection handshake again after the key queue
    * empties a second time, such as after a later writeSettingKey call.
    */
   boolean connected;                                // True once the connection has been notified

   /**
    * Callback that completes the connection once the pending settings have been read
    */
   private final OperationCallback connectionListener = new OperationCallback() {
      // Fallback chain: if the device id cannot be fetched, the device name is tried once through
      // reconnectListener, and only that second failure restarts the connection.
      @Override
      public void onResult(boolean result) {
         if (result) {
            handleReady();
         } else {
            fetchDeviceNameAsync(reconnectListener);
         }
      }
   };

   /**
    * Callback for the second attempt; restarts if it fails as well
    */
   private final OperationCallback reconnectListener = this::onConnectionResult;

   // Interface methods

   /**
    * <h2>Prepare connection for initialization</h2>
    *
    * @param context  application context
    * @param device   A BluetoothDevice instance from a scan
    * @param listener callback object to receive device messages
    */
   public SpectroDevice(Context context, BluetoothDevice device, SensorCallback listener) {
      initialize(context, device.getAddress(), listener, true);
   }

   /**
    * <h2>Prepare connection by device MAC address</h2>
    *
    * @param context  application context
    * @param address  A string MAC address of the device
    * @param listener callback object to receive device messages
    */
   public SpectroDevice(Context context, String address, SensorCallback listener) {
      initialize(context, address, listener, true);
   }

   @Override
   void initialize(Context context, String address, SensorCallback listener, boolean emitDisconnect) {
      super.initialize(context, address, listener, emitDisconnect);
      connected = false;
      multiScanSupported = false;

      // Set up settings
      settingCharacteristicUuids = new ArrayList<>();
      // Read in this order after each accepted setting command: the value applySettingResponse
      // switches on, the payload, then the extra field.
      settingCharacteristicUuids.add("72d51301-b0da-4368-952f-dd2a64db5b61");
      settingCharacteristicUuids.add("72d51302-b0da-4368-952f-dd2a64db5b61");
      settingCharacteristicUuids.add("72d51303-b0da-4368-952f-dd2a64db5b61");
      pendingSettingKeys = new ArrayDeque<>();
      // Keys read once after unlock, in this order: 0x2103 fills deviceId and 0x2003 fills
      // scanCount (see applySettingResponse).
      pendingSettingKeys.add((short) 0x2103);
      pendingSettingKeys.add((short) 0x2003);
      scanQueue = new ArrayDeque<>();
   }

   public boolean writeSettingKey(Short key) {
      return writeSetting(key, null);
   }

   /**
    * Sends a request to start scanning for the designated modes
    * @param modes One or more scan modes
    * @return success
    */
   public boolean scanModes(ScanMode... modes) {
      if (modes == null || modes.length == 0) {
         reportEmptyModeError();
         return false;
      } else {
         // EnumSet.copyOf drops duplicates and orders the modes by declaration (M0, M1, M2). A
         // null element makes it throw NullPointerException.
         return startScanModes(EnumSet.copyOf(Arrays.asList(modes)));
      }
   }

   /**
    * Returns number of scan that have occurred
    * @return scan count
    */
   public int getScanCount() {
      return scanCount;
   }

   /**
    * Returns true if device supports mode
    * @param mode one of the supported scan modes
    * @return supported
    */
   public boolean supportsMode(ScanMode mode) {
      // startScanModes calls this for every mode, so scanModes also throws when the device is not
      // ready.
      if (connectionState != ConnectionState.ready) {
         throw new RuntimeException(
               "Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
      } else {
         // Only the spectro2 model supports any mode. M2 also needs the per-mode characteristics.
         switch (sensorModel) {
            case spectro2:
               switch (mode) {
                  case M0:
                  case M1:
                     return true;
                  case M2:
                     return multiScanSupported;
                  default:
                     return false;
               }
            default:
               return false;
         }
      }
   }

   // Private methods

   /**
    * Writes a setting key to the device corresponding to the given setting value
    * @param key Key corresponding to the desired setting
    * @param value New value to set
    * @return success
    */
   private boolean writeSetting(Short key, Short value) {
      if (connectionState != ConnectionState.ready) {
         throw new RuntimeException(
               "Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
      } else {
         if (key == null) throw new NullPointerException("Cannot write to a setting with a null key");

         // A fresh ResponseData per request, so the three setting reads and the dataListener
         // callback never see values from an earlier request.
         pendingSetting = new ResponseData();
         pendingCommand = Command.getSetting;
         connectionState = ConnectionState.dataTransfer;
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Packet layout: opcode, the key as low byte then high byte, then the value in the same
         // order when one is given (3 or 5 bytes).
         out.write(pendingCommand.opcode);
         out.write(AnalyticsEvents.lowByte(key));
         out.write(AnalyticsEvents.highByte(key));
         if (value != null) {
            out.write(AnalyticsEvents.lowByte(value));
            out.write(AnalyticsEvents.highByte(value));
         }
         return writeRaw(out.toByteArray());
      }
   }

   // BEGIN: Methods to handle responses ***

   /**
    * Parses the scan mode from the device data
    * @param status data to parse for scan mode
    */
   private void applyModeStatus(byte status) {
      // Matches on scanCode, not settingCode, and stores the settingCode. Example: status 0x02
      // gives M0, so modeCode becomes 0x00. An unknown status gives na, which normally has no
      // entry, so nothing is stored.
      ScanMode mode = ScanMode.fromCode(status);
      if (modeResults != null) {
         SpectrumData result = modeResults.get(mode);
         if (result != null) result.modeCode = mode.settingCode;
      }
   }

   /**
    * Parses device scan status including error codes from the device data
    * @param status data to parse to extract scan status and possible error codes
    */
   private void handleScanStatus(byte status) {
      switch (pendingCommand) {
         case startScan: {
            if (SpectrumData.isScanOk(status)) {       // If device has scanned
               handleScanStatusOk(status);
            } else {
               handleScanError(status);
            }
            break;
         }
         default: {
            Log.e(TAG, "Unhandled command: handleScanStatusNotification("
                  + pendingCommand.opcode + ")");
            pendingCommand = Command.none;
            break;
         }
      }
   }

   /**
    * Parses a packet from a setting response
    * @param status data containing setting response status
    */
   private void handleSettingStatus(byte status) {
      switch (pendingCommand) {
         case deviceUnlock:
            // A missing or empty notification arrives here as 0x00, which counts as a failure in
            // every branch.
            if (status == 0x01) {
               // Continue with the next pending setting
               continueAfterUnlock();
            } else {
               // A rejected unlock restarts the connection rather than reporting an error.
               restartInBackground();
            }
            pendingCommand = Command.none;
            break;
         case getSetting:
         case setSetting:
            if (status == 0x01) {
               // Read the setting response
               beginSettingTransfer();
            } else {
               // finishCommand still posts applySettingPacket on failure, so sendNextSetting runs
               // and the initial key queue keeps advancing.
               connectionState = ConnectionState.ready;
               finishCommand();
            }
            break;
         case startFieldCalibration:
            // The state must be ready before the branches below, because writeFieldCalibrationTime
            // and startSettingsSync throw in any other state.
            ConnectionState lastState = connectionState;
            connectionState = ConnectionState.ready;
            switch (lastState) {
               case scanningColor:
                  // Status after the calibration scan: on success the current time is written
                  // next.
                  if (status == 0x01) {
                     // Error-free status
                     if (!writeFieldCalibrationTime()) {
                        String msg = context.getString(ResourceIds.field_cal_time_error_1);
                        handler.post(() -> notifyScanTimeError(msg));
                        pendingCommand = Command.none;
                        return;
                     }
                  } else {
                     String msg = context.getString(ResourceIds.field_cal_scan_error,
                           String.format(Locale.CANADA, "0x%02X", status));
                     // A failed calibration scan is reported at level 4 when
                     // SpectrumData.hasFlagBit20 is true and level 1 otherwise.
                     int errorLevel = SpectrumData.hasFlagBit20(status) ? 4 : 1;
                     handler.post(() -> notifyErrorCode(errorLevel, msg));
                     pendingCommand = Command.none;
                  }
                  return;
               case dataTransfer:
                  // Status after the time write (sent while in dataTransfer): on success the
                  // settings sync is sent next.
                  if (status == 0x01) {
                     // Error-free status
                     if (!startSettingsSync()) {
                        String msg = context.getString(ResourceIds.field_cal_sync_error_1);
                        if (statusListener != null) handler.post(() -> notifySyncFailure(msg));
                        pendingCommand = Command.none;
                     }
                  } else {
                     String msg = context.getString(ResourceIds.field_cal_time_error_2,
                           String.format(Locale.CANADA, "0x%02X", status));
                     if (statusListener != null) handler.post(() -> notifyCalTimeError(msg));
                     pendingCommand = Command.none;
                  }
                  return;
            }
            break;
         // Last step of field calibration. It always ends the command and returns to ready, and
         // the outcome goes to statusListener only.
         case syncSettings:
            pendingCommand = Command.none;
            connectionState = ConnectionState.ready;
            if (status == 0x01) {
               // Success status
               if (statusListener != null) handler.post(() -> notifyCalibrationComplete());
            } else {
               if (statusListener != null) {
                  String msg = context.getString(ResourceIds.field_cal_sync_error_2,
                        String.format(Locale.CANADA, "0x%02X", status));
                  handler.post(() -> notifySyncError(msg));
               }
            }
            break;
         default:
            Log.e(TAG, "Unhandled command: handleSettingStatusNotification("
                  + pendingCommand.opcode + ")");
            pendingCommand = Command.none;
            break;
      }
   }

   /**
    * Parses readable device data
    * @param characteristicId ID containing type of device data
    * @param intent an intent to handle BLE connection communication messages
    */
   @Override
   void onDataReceived(String characteristicId, Intent intent) {
      super.onDataReceived(characteristicId, intent);
      byte[] data = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
      switch (characteristicId) {
         case "72d513ff-b0da-4368-952f-dd2a64db5b61":
            // Missing or empty data becomes 0x00, which handleSettingStatus treats as a failed
            // status.
            handleSettingStatus(data != null && data.length > 0 ? data[0] : 0x00);
            break;
         case "72d51001-b0da-4368-952f-dd2a64db5b61":
            if (data != null && data.length != 0) {
               // This characteristic is also read once during connection setup. Listeners are told
               // only about changes that arrive after that.
               if (connectionState != ConnectionState.connecting) {
                  handler.post(() -> notifyStatusChanged());
               }
            }
            break;
         case "72d51107-b0da-4368-952f-dd2a64db5b61":
            // With multi-scan each mode characteristic fills its own result. Without it,
            // handleModeData ignores this mode and uses the scan in flight.
            handleModeData(ScanMode.M1, data);
            break;
         case "00002a28-0000-1000-8000-00805f9b34fb":
            softwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            break;
         case "72d51101-b0da-4368-952f-dd2a64db5b61":
            handleModeData(ScanMode.na, data);
            break;
         case "72d51108-b0da-4368-952f-dd2a64db5b61":
            handleModeData(ScanMode.M2, data);
            break;
         case "00002a19-0000-1000-8000-00805f9b34fb":
            // The update is posted even when no battery byte arrived, leaving batteryLevel
            // unchanged.
            if (data != null && data.length > 0) batteryLevel = data[0];
            handler.post(() -> notifyDeviceInfoUpdate());
            break;
         case "00002a29-0000-1000-8000-00805f9b34fb":
            manufacturer = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            break;
         case "72d51102-b0da-4368-952f-dd2a64db5b61":
            applyModeStatus(data != null && data.length > 0 ? data[0] : 0x00);
            break;
         case "72d51301-b0da-4368-952f-dd2a64db5b61":
            if (pendingSetting != null) {
               // applySettingResponse switches on this value to decide which device field the
               // response fills.
               pendingSetting.count = AnalyticsEvents.extra(data);
            }
            break;
         case "72d51103-b0da-4368-952f-dd2a64db5b61":
            handleSpectralData(data);
            break;
         case "72d51302-b0da-4368-952f-dd2a64db5b61":
            if (pendingSetting != null) {
               pendingSetting.payload = intent.getByteArrayExtra("com.zenvetra.sensorlib.EXTRA_DATA_BYTE_ARRAY");
            }
            break;
         case "72d51104-b0da-4368-952f-dd2a64db5b61":
            setModeEnabled(data != null && data.length > 0 && data[0] != 0x00);
            break;
         case "72d51303-b0da-4368-952f-dd2a64db5b61":
            if (pendingSetting != null) {
               pendingSetting.extra = AnalyticsEvents.extra(data);
            }
            break;
         case "00002a25-0000-1000-8000-00805f9b34fb":
            serial = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            break;
         case "72d511fe-b0da-4368-952f-dd2a64db5b61":
            handleScanStatus(data != null && data.length > 0 ? data[0] : 0x00);
            break;
         case "72d51105-b0da-4368-952f-dd2a64db5b61":
            setModeBusy(data != null && data.length > 0 && data[0] != 0x00);
            break;
         case "00002a26-0000-1000-8000-00805f9b34fb":
            firmwareRevision = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            break;
         case "00002a00-0000-1000-8000-00805f9b34fb":
            deviceName = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            // Normalised so setDeviceModel never receives null.
            if (deviceName == null) deviceName = "";
            setDeviceModel(deviceName);
            break;
         case "72d51106-b0da-4368-952f-dd2a64db5b61":
            handleModeData(ScanMode.M0, data);
            break;
         case "00002a27-0000-1000-8000-00805f9b34fb":
            model = intent.getStringExtra("com.zenvetra.sensorlib.EXTRA_DATA");
            break;
         default:
            Log.d(TAG, "Read, but discarding data for uuid = " + characteristicId);
            break;
      }
   }

   /**
    * Handles a packet from a spectral data transfer
    * @param mode scan mode of the characteristic that sent the data
    * @param data spectral data containing scan results
    */
   private void handleModeData(ScanMode mode, byte[] data) {
      ScanMode currentMode = scanQueue.peekLast();
      // Legacy devices send every mode's result on the default characteristic, so the queue's
      // current mode decides which result it belongs to.
      if (!multiScanSupported) {
         mode = currentMode;
      }

      if (modeResults != null) {
         SpectrumData result = modeResults.get(mode);
         if (result != null && data != null) result.parseSpectrum(data);
      }
   }

   /**
    * Queues the characteristics of the discovered services for reading and notifications
    * @param services services to parse
    */
   @Override
   void onServicesDiscovered(List<BluetoothGattService> services) {
      super.onServicesDiscovered(services);
      // Each required characteristic is checked in turn. The first one missing reports its own
      // error code, disconnects and returns before continueReading, so no reads start on a partly
      // usable device.
      if (services == null) return;

      BluetoothGattCharacteristic c;
      for (BluetoothGattService s : services) {
         switch (s.getUuid().toString()) {
            case "72d51000-b0da-4368-952f-dd2a64db5b61":
               c = s.getCharacteristic(UUID.fromString("72d51001-b0da-4368-952f-dd2a64db5b61"));
               // Of the main service, only this status characteristic is also read. The others
               // only deliver notifications.
               if (c != null) {
                  enqueueNotification(c);
                  readQueue.add(c);

                  c = s.getCharacteristic(UUID.fromString("72d511fe-b0da-4368-952f-dd2a64db5b61"));
                  if (c != null) {
                     enqueueNotification(c);

                     c = s.getCharacteristic(UUID.fromString("72d512ff-b0da-4368-952f-dd2a64db5b61"));
                     if (c != null) {
                        enqueueNotification(c);

                        c = s.getCharacteristic(UUID.fromString("72d513ff-b0da-4368-952f-dd2a64db5b61"));
                        if (c != null) {
                           enqueueNotification(c);

                           // Multi-scan needs all three per-mode characteristics. Otherwise scans
                           // fall back to one mode at a time.
                           multiScanSupported = s.getCharacteristic(UUID.fromString("72d51106-b0da-4368-952f-dd2a64db5b61")) != null
                                 && s.getCharacteristic(UUID.fromString("72d51107-b0da-4368-952f-dd2a64db5b61")) != null
                                 && s.getCharacteristic(UUID.fromString("72d51108-b0da-4368-952f-dd2a64db5b61")) != null;

                           if (multiScanSupported) {
                              Log.i(TAG, "Device supports fast multi-scan mode");
                           } else {
                              Log.i(TAG, "Device supports legacy scan mode only");
                           }
                        } else {
                           reportError(17, "Error registering setting status notification");
                           disconnect();
                           return;
                        }
                     } else {
                        reportError(8, "Error registering color data notification");
                        disconnect();
                        return;
                     }
                  } else {
                     reportError(16, "Error registering spectral data notification");
                     disconnect();
                     return;
                  }
               } else {
                  reportError(7, "Error registering USB notification");
                  disconnect();
                  return;
               }
               break;
            case "0000180a-0000-1000-8000-00805f9b34fb":
               c = s.getCharacteristic(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
               if (c != null) {
                  readQueue.add(c);

                  c = s.getCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
                  if (c != null) {
                     readQueue.add(c);

                     c = s.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
                     if (c != null) {
                        readQueue.add(c);

                        c = s.getCharacteristic(UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"));
                        if (c != null) {
                           readQueue.add(c);

                           c = s.getCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"));
                           if (c != null) {
                              readQueue.add(c);
                           } else {
                              reportError(12, "Serial number characteristic not found");
                              disconnect();
                              return;
                           }
                        } else {
                           reportError(6, "Manufacturer info characteristic not found");
                           disconnect();
                           return;
                        }
                     } else {
                        reportError(5, "S/W revision characteristic not found");
                        disconnect();
                        return;
                     }
                  } else {
                     reportError(4, "F/W revision characteristic not found");
                     disconnect();
                     return;
                  }
               } else {
                  reportError(3, "H/W revision characteristic not found");
                  disconnect();
                  return;
               }
               break;
            case "0000180f-0000-1000-8000-00805f9b34fb":
               c = s.getCharacteristic(UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"));
               if (c != null) {
                  enqueueNotification(c);
                  readQueue.add(c);
               } else {
                  reportError(2, "Battery characteristic not found");
                  disconnect();
                  return;
               }
               break;
            case "00001800-0000-1000-8000-00805f9b34fb":
               c = s.getCharacteristic(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"));
               if (c != null) {
                  readQueue.add(c);
               } else {
                  reportError(1, "Name characteristic not found");
                  disconnect();
                  return;
               }
               break;
            // Other services are ignored, not treated as errors.
            default:
               Log.i(TAG, "Found, but did not read service " + s.getUuid().toString());
               break;
         }
      }

      // Starts the queued initial reads. continueReading moves the state to ready whenever the
      // queue is empty.
      continueReading();
   }

   /**
    * Parses data for spectrum data when an operation is happening
    * @param data spectrum data packet
    */
   private void handleSpectralData(byte[] data) {
      if (modeResults != null) {
         if (multiScanSupported) {
            // In multi-scan mode the shared sample packet belongs to every requested mode.
            for (SpectrumData request : modeResults.values()) {
               if (request != null) request.parseSamples(data);
            }
         } else {
            ScanMode currentMode = scanQueue.peekLast();
            SpectrumData result = modeResults.get(currentMode);
            if (result != null && data != null) result.parseSamples(data);
         }
      }
   }

   private void notifyErrorCode(int msgSeverity, String msg) {
      statusListener.onMessage(msgSeverity, msg);
   }

   private void notifyConnected() {
      listener.onConnected();
   }

   /**
    * Receives the spectrum transfer message
    */
   private void notifySpectralTransfer() {
      listener.onError(0, context.getString(ResourceIds.scan_status_spectral_data_transfer));
   }

   private void notifyNextScan() {
      listener.onError(1, context.getString(ResourceIds.scan_status_next_scan));
   }

   private void notifyDeviceInfoUpdate() {
      listener.onStop();
   }

   /**
    * Detect if a scan mode has busy bit set
    * @param busy scan mode with device status
    */
   private void setModeBusy(boolean busy) {
      if (modeResults != null) {
         for (SpectrumData r : modeResults.values()) {
            if (r != null) r.isDark = busy;
         }
      }
   }

   /**
    * Detect if a scan mode has valid bit set
    * @param valid value to set on every scan result
    */
   private void setModeEnabled(boolean valid) {
      if (modeResults != null) {
         for (SpectrumData r : modeResults.values()) {
            if (r != null) r.isValid = valid;
         }
      }
   }

   private void notifyStatusChanged() {
      listener.onComplete();
   }

   /**
    * Sets up the device to run when a BLE connection has been established
    */
   private void handleReady() {
      // Set before notifying, so a later empty key queue in sendNextSetting does not fetch the
      // device id again.
      connected = true;
      handler.post(() -> notifyConnected());

      if (analyticsEnabled) {
         AnalyticsEvents.sendDeviceConnected(context, tracker, this);
      }
   }

   /**
    * Completes the connection, or restarts if it failed
    * @param result true if the request succeeded
    */
   private void onConnectionResult(boolean result) {
      if (result) {
         handleReady();
      } else {
         restartInBackground();
      }
   }

   /**
    * Writes the unlock key to the command characteristic
    * @param serviceUuid service containing the command characteristic
    * @param characteristicUuid command characteristic
    */
   private void writeUnlockCommand(UUID serviceUuid, UUID characteristicUuid) {

      try {
         BluetoothGattService service = this.service.getGattService(serviceUuid);
         BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
         characteristic.setValue(UNLOCK_PAYLOAD);
         characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
         if (!this.service.writeCharacteristic(characteristic))
            throw new Exception();
      } catch (Exception e) {
         Log.e(TAG, "Error sending unlock command");
         reportError(18, "Error sending unlock command");
         disconnect();
      }
   }

   /**
    * Sends the unlock command once the descriptors are written
    */
   @Override
   void onDescriptorsWritten() {
      // The unlock is sent only after notifications are registered, so its status reply on the
      // setting status characteristic can be received.
      super.onDescriptorsWritten();
      sendUnlock();
   }

   /**
    * Forwards errors to the status and data listeners
    */
   @Override
   void reportError(int errorCode, String error) {
      super.reportError(errorCode, error);
      if (statusListener != null) statusListener.onError(errorCode, error);
      if (dataListener != null) dataListener.onError(errorCode, error);
   }

   /**
    * Finalizes a call to a ResponseData object with device data
    */
   private void applySettingResponse(ResponseData rd) {
      // Values other than 0x2003 and 0x2103 change nothing, but the key queue still advances.
      switch (rd.count) {
         case 0x2003:
            scanCount = rd.readInt();
            break;
         case 0x2103:
            deviceId = rd.readString();
            break;
      }
      // Chains the next initial key read. Once the queue is empty it completes the connection if
      // that has not happened yet.
      sendNextSetting();
   }

   /**
    * Writes a command packet to the device
    * @param serviceUuid service containing the command characteristic
    * @param characteristicUuid command characteristic
    * @param cmd command packet
    */
   private void writeCommand(UUID serviceUuid, UUID characteristicUuid, byte[] cmd) {
      // Any failure here, including a missing service or characteristic, reports error 18 and
      // disconnects. The caller already returned true from writeRaw.
      try {
         BluetoothGattService service = this.service.getGattService(serviceUuid);
         BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
         characteristic.setValue(cmd);
         characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
         if (!this.service.writeCharacteristic(characteristic))
            throw new Exception();
      } catch (Exception e) {
         Log.e(TAG, "Error setting command");
         // cmd[0] is always present because writeRaw rejects empty payloads.
         reportError(18, String.format(Locale.CANADA,
               "Error setting command 0x%02X", cmd[0]));
         disconnect();
      }
   }

   private void notifySettingPacket() {
      dataListener.onData(pendingSetting);
   }

   private void applySettingPacket() {
      applySettingResponse(pendingSetting);
   }

   /**
    * Called when the data transfer of a command is finished
    */
   private void finishCommand() {
      // Runs whenever the read queue drains. With no pending command it only resets
      // pendingCommand.
      switch (pendingCommand) {
         case setSetting:
         case getSetting:
            // Both tasks read pendingSetting when they run, not when they are posted. The device
            // fields are applied before dataListener sees the response.
            handler.post(() -> applySettingPacket());
            if (dataListener != null) {
               handler.post(() -> notifySettingPacket());
            }
            break;
         case startScan:
            // The finished mode is taken from the tail, the same end sendNextScan reads.
            scanQueue.pollLast();
            if (!scanQueue.isEmpty()) {
               handler.post(() -> notifyNextScan());
               // The next scan sees the ready state because continueReading set it before calling
               // here. pendingCommand stays startScan.
               sendNextScan();
               return;
            }
            handler.post(() -> notifyScanComplete());
            ArrayList<SpectrumData> results = new ArrayList<>(modeResults.values());
            for (SpectrumData spectrum : results) {
               AnalyticsEvents.sendSpectrumScanned(context, tracker, spectrum, this);
            }
            break;
      }
      pendingCommand = Command.none;
   }

   private void notifyScanComplete() {
      // The first list is always empty. Results are copied so later scans do not change what the
      // listener holds.
      listener.onDataReceived(new ArrayList<>(), new ArrayList<>(modeResults.values()));
   }

   /**
    * Continues reading and finishes the command once the read queue is empty
    */
   @Override
   void continueReading() {
      super.continueReading();
      // The state must be ready before finishCommand, because sendNextScan throws otherwise.
      if (readQueue.isEmpty()) {
         connectionState = ConnectionState.ready;
         finishCommand();
      }
   }

   /**
    * Handle a scan error
    * @param status scan status containing the error code
    */
   private void handleScanError(byte status) {
      // Level 3 when SpectrumData.hasFlagBit20 is true, else level 4.
      int errorLevel = SpectrumData.hasFlagBit20(status) ? 3 : 4;
      String msg = context.getString(ResourceIds.scan_error,
            String.format(Locale.CANADA, "0x%02X", status));
      // Ends the scan without polling scanQueue or reading results. The remaining queued modes
      // stay queued until the next scanModes call resets them.
      connectionState = ConnectionState.ready;
      pendingCommand = Command.none;
      handler.post(() -> notifyScanError(errorLevel, msg));
   }

   /**
    * Continue after a unlock command
    */
   private void continueAfterUnlock() {
      // Posted rather than called, so the first key request is sent from the handler after this
      // status has been handled.
      handler.post(() -> sendNextSetting());
   }

   /**
    * Notifies the device with an error code when it has an error trying to scan
    * @param errorCode error level
    * @param error error message
    */
   private void notifyScanError(int errorCode, String error) {
      listener.onError(errorCode, error);
   }

   /**
    * Tries to send the next setting to the device
    */
   private void sendNextSetting() {
      if (pendingSettingKeys == null) return;
      if (pendingSettingKeys.isEmpty()) {
         if (!connected) {
            // Prepare to notify of connection
            fetchDeviceIdAsync(connectionListener);
         }
      } else {
         writeSettingKey(pendingSettingKeys.removeFirst());
      }
   }

   /**
    * Prepares a packet for the device to begin sending setting data
    */
   private void beginSettingTransfer() {
      connectionState = ConnectionState.dataTransfer;
      UUID serviceUuid = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
      // Drops anything still queued, so the drained queue means exactly these three reads have
      // completed.
      readQueue.clear();
      for (String uuidString : settingCharacteristicUuids) {
         BluetoothGattCharacteristic c = service.getGattService(serviceUuid)
               .getCharacteristic(UUID.fromString(uuidString));
         readQueue.add(c);
      }
      continueReading();
   }

   /**
    * Prepares a packet for the device to begin scan data
    */
   private void beginScanTransfer() {
      connectionState = ConnectionState.dataTransfer;
      handler.post(() -> notifySpectralTransfer());
      UUID serviceUuid = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
      // Read order follows scanCharacteristicUuids: the shared samples, valid and busy
      // characteristics first, then the mode characteristics.
      readQueue.clear();
      for (String uuidString : scanCharacteristicUuids) {
         BluetoothGattCharacteristic c = service.getGattService(serviceUuid)
               .getCharacteristic(UUID.fromString(uuidString));
         readQueue.add(c);
      }
      continueReading();
   }

   /**
    * Attempts to write a command with a payload to the device
    * @param payload command packet
    * @return success
    */
   private boolean writeRaw(byte[] payload) {
      // Returns true once the write is posted, not when it succeeds. Write failures surface later
      // through writeCommand.
      if (payload == null || payload.length == 0) return false;
      final UUID serviceUuid = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
      final UUID characteristicUuid =
            UUID.fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");
      handler.post(() -> writeCommand(serviceUuid, characteristicUuid, payload));
      return true;
   }

   /**
    * Writes an unlock command to the device to unlock it
    */
   private void sendUnlock() {
      final UUID serviceUuid = UUID.fromString("72d51000-b0da-4368-952f-dd2a64db5b61");
      final UUID characteristicUuid =
            UUID.fromString("72d51f01-b0da-4368-952f-dd2a64db5b61");
      // Set before the write is posted so the status reply is handled as an unlock.
      pendingCommand = Command.deviceUnlock;

      handler.post(() -> writeUnlockCommand(serviceUuid, characteristicUuid));

   }

   /**
    * Adds a mode characteristic to the list of scan characteristics
    * @param mode scan mode to add
    */
   private void addScanCharacteristicUuid(ScanMode mode) {
      // Seeds the shared characteristics if the list is empty. The contains checks keep each mode
      // characteristic from being read twice.
      if (scanCharacteristicUuids == null || scanCharacteristicUuids.isEmpty()) resetScanState();
      if (modeResults == null) modeResults = new EnumMap<>(ScanMode.class);
      switch (mode) {
         case M0:
            if (!scanCharacteristicUuids.contains("72d51106-b0da-4368-952f-dd2a64db5b61"))
               scanCharacteristicUuids.add("72d51106-b0da-4368-952f-dd2a64db5b61");
            break;
         case M1:
            if (!scanCharacteristicUuids.contains("72d51107-b0da-4368-952f-dd2a64db5b61"))
               scanCharacteristicUuids.add("72d51107-b0da-4368-952f-dd2a64db5b61");
            break;
         case M2:
            if (!scanCharacteristicUuids.contains("72d51108-b0da-4368-952f-dd2a64db5b61"))
               scanCharacteristicUuids.add("72d51108-b0da-4368-952f-dd2a64db5b61");
            break;
         default:
            if (!scanCharacteristicUuids.contains("72d51101-b0da-4368-952f-dd2a64db5b61"))
               scanCharacteristicUuids.add("72d51101-b0da-4368-952f-dd2a64db5b61");
            break;
      }
   }

   /**
    * Parses a packet for the scan status from a device
    * @param status data that contains scan status including okay or not
    */
   private void handleScanStatusOk(byte status) {
      // Counted on every accepted scan status. In legacy mode a multi-mode request adds one per
      // mode.
      ++scanCount;
      if (modeResults != null) {
         for (SpectrumData r : modeResults.values()) r.scanStatus = status;
      }
      beginScanTransfer();
   }

   /**
    * Sends next queued device operation
    * @return true if the scan command was queued
    */
   private boolean sendNextScan() {
      // Thrown, not reported, when called out of turn. finishCommand only calls this after the
      // state is back to ready.
      if (connectionState != ConnectionState.ready) {
         throw new RuntimeException(
               "Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
      } else if (scanQueue == null || scanQueue.isEmpty()) {
         Log.i(TAG, "No remaining queued operations");
         return false;
      } else {
         ScanMode next = scanQueue.peekLast();
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         final Command cmd = Command.startScan;
         out.write(cmd.opcode);
         // Packet is [0xB0] for the default mode or [0xB0, scanCode]. Example: M1 gives {0xB0,
         // 0x01}. With multi-scan the queue holds only na, so one bare command scans every mode.
         if (next == ScanMode.M0 || next == ScanMode.M1 || next == ScanMode.M2) {
            out.write(next.scanCode);
         }
         pendingCommand = cmd;
         connectionState = ConnectionState.scanningColor;
         return writeRaw(out.toByteArray());
      }
   }

   /**
    * Sends a scan request to the device and reinitializes the scan state
    * @param modes scan modes to request
    * @return true if the first scan command was queued
    */
   private boolean startScanModes(EnumSet<ScanMode> modes) {
      if (modes.isEmpty()) {
         reportEmptyModeError();
         return false;
      } else {
         // Confirm that all requested modes are supported
         for (ScanMode m : modes) {
            if (!supportsMode(m)) {
               reportModeError(m);
               return false;
            }
         }

         // Initialize scan queue
         resetScanState();
         if (multiScanSupported) {
            for (ScanMode m : modes) {
               addScanCharacteristicUuid(m);
               modeResults.put(m, new SpectrumData(m));
            }
            // Add default mode to allow queue to be non-empty
            scanQueue.add(ScanMode.na);
         } else {
            // Read results from the default mode characteristic
            addScanCharacteristicUuid(ScanMode.na);
            for (ScanMode m : modes) {
               // Scans run from the tail, so modes go in reverse declaration order. Example: {M0,
               // M1} scans M1 first, then M0.
               scanQueue.add(m);
               modeResults.put(m, new SpectrumData(m));
            }
         }
         return sendNextScan();
      }
   }

   /**
    * Clears all scan-related data and prepares the device to scan modes
    */
   private void resetScanState() {
      if (scanCharacteristicUuids == null) scanCharacteristicUuids = new ArrayList<>();
      scanCharacteristicUuids.clear();
      scanCharacteristicUuids.add("72d51103-b0da-4368-952f-dd2a64db5b61");
      scanCharacteristicUuids.add("72d51104-b0da-4368-952f-dd2a64db5b61");
      scanCharacteristicUuids.add("72d51105-b0da-4368-952f-dd2a64db5b61");
      modeResults = new EnumMap<>(ScanMode.class);
      scanQueue = new ArrayDeque<>();
   }

   /**
    * Sends the sync settings command to the device
    */
   private boolean startSettingsSync() {
      if (connectionState != ConnectionState.ready) {
         throw new RuntimeException(
               "Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
      } else {
         connectionState = ConnectionState.dataTransfer;
         pendingSetting = new ResponseData();
         pendingCommand = Command.syncSettings;
         return writeRaw(new byte[]{pendingCommand.opcode});
      }
   }

   /**
    * Writes the current system time to the device during field calibration
    */
   private boolean writeFieldCalibrationTime() {
      if (connectionState != ConnectionState.ready) {
         throw new RuntimeException(
               "Device not ready. Wait for IDeviceListener.onDeviceReady() callback");
      } else {
         // Setting packet with the current time
         ByteBuffer dateBuffer = ByteBuffer.allocate(8);
         // Time as 8 little-endian bytes of epoch milliseconds.
         dateBuffer.order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis());
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         out.write(Command.setSetting.opcode);
         out.write(AnalyticsEvents.lowByte((short) 0x2002));
         out.write(AnalyticsEvents.highByte((short) 0x2002));
         try {
            // Packet: 0xA1, the two bytes of key 0x2002, two zero bytes, then the 8 time bytes, 13
            // bytes in all. The catch is needed only because OutputStream.write(byte[]) declares
            // IOException.
            out.write(new byte[]{0x00, 0x00});
            out.write(dateBuffer.array());
         } catch (IOException e) {
            e.printStackTrace();
            return false;
         }
         connectionState = ConnectionState.dataTransfer;
         // The status reply is handled by handleSettingStatus, whose dataTransfer branch starts
         // the settings sync.
         pendingCommand = Command.startFieldCalibration;
         return writeRaw(out.toByteArray());
      }
   }

   /**
    * Notifies user of calibration completion
    */
   private void notifyCalibrationComplete() {
      statusListener.onMessage(0,
            context.getString(ResourceIds.field_cal_complete));
   }

   private void notifyFatalError(final String error) {
      listener.onError(6, error);
   }

   private void notifySyncError(String msg) {
      statusListener.onMessage(3, msg);
   }

   private void notifyScanTimeError(String msg) {
      statusListener.onMessage(2, msg);
   }

   private void notifyCalTimeError(String msg) {
      statusListener.onMessage(2, msg);
   }

   private void notifySyncFailure(String msg) {
      statusListener.onMessage(3, msg);
   }

   /**
    * Notifies the user of a SpectroDevice error
    * @param error error message displayed to the user
    */
   private void reportStatusError(final String error) {
      listener.onError(5, error);
   }

   /**
    * Displays an error message if the number of modes is 0 (if no scan mode is selected)
    */
   private void reportEmptyModeError() {
      final String error = context.getString(ResourceIds.scan_status_empty_mode_error);
      Log.e(TAG, error);
      handler.post(() -> notifyFatalError(error));
   }

   /**
    * Displays an error if a requested mode is not supported
    * @param mode requested unsupported mode
    */
   private void reportModeError(ScanMode mode) {
      final String error = context.getString(
            ResourceIds.scan_status_mode_error, mode.label);
      Log.e(TAG, error);
      handler.post(() -> reportStatusError(error));
   }

   // Private enums

   private enum Command {
      /**
       * The opcode is always the first byte of every command packet.
       */
      getSetting((byte) 0xA0),

      setSetting((byte) 0xA1),

      syncSettings((byte) 0xA2),

      startScan((byte) 0xB0),

      getColorData((byte) 0xB2),

      startFieldCalibration((byte) 0xB7),

      deviceUnlock((byte) 0xF0),

      feedbackTest((byte) 0xF1),

      /**
       * Idle marker. The status handlers treat it as unexpected and log it.
       */
      none((byte) 0x00);

      final byte opcode;

      Command(byte opcode) {
         this.opcode = opcode;
      }
   }

   /**
    * These bytes become each ScanMode's scanCode, the byte sent after the start-scan opcode. The
    * description argument is not stored.
    */
   private enum ModeCode {
      // Stored in a single byte
      userDefault((byte) 0x00, "Default"),
      modeM1((byte) 0x01, "M1"),
      modeM0((byte) 0x02, "M0"),
      modeM2((byte) 0x03, "M2"),
      na((byte) 0xFF, "N/A");

      public final byte code;

      @Deprecated
      ModeCode(byte code, String description) {
         this.code = code;
      }
   }

   // Public interfaces and enums

   public enum ScanMode {
      /**
       * settingCode and scanCode differ: M0 is 0x00 as a setting but 0x02 when scanning.
       */
      M0("M0", (byte) 0x00, ModeCode.modeM0.code),
      M1("M1", (byte) 0x01, ModeCode.modeM1.code),
      M2("M2", (byte) 0x02, ModeCode.modeM2.code),

      // Default mode
      na("N/A", (byte) 0xFF, (byte) 0xFF);

      public final String label;
      public final byte settingCode;
      final byte scanCode;

      ScanMode(String label, byte settingCode, byte scanCode) {
         this.label = label;
         this.settingCode = settingCode;
         this.scanCode = scanCode;
      }

      /**
       * Any unmatched byte maps to na, so this never returns null.
       */
      public static ScanMode fromCode(byte scanCode) {
         for (ScanMode mode : ScanMode.values()) {
            if (mode.scanCode == scanCode) return mode;
         }
         return na;
      }
   }

   /**
    * <p>Callback for connection, disconnection, and other status messages</p>
    */
   public interface StatusListener {
      void onMessage(int msgSeverity, String error);
      void onError(int errorCode, String error);
   }

   /**
    * <p>Callback for receiving device data</p>
    */
   public interface DataListener {
      void onData(ResponseData data);
      void onError(int errorCode, String error);
   }

   static {
      // The unlock payload has a fixed 20-byte length.
      TAG = "NixSpectroDevice";
      // Device unlock key
      UNLOCK_PAYLOAD = new byte[20];
   }
}
