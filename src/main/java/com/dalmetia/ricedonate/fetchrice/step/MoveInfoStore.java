/*
 * Saves and loads the current account's StepRecord as AES-encrypted JSON in the file cache, using
 * a file name and key built from the account's uid hash. Both methods are synchronized on the
 * class, so a load and a save never interleave. loadMoveInfo always returns a record, falling back
 * to an empty one.
 */
package com.dalmetia.ricedonate.fetchrice.step;

import android.content.Context;
import android.text.TextUtils;

import com.dalmetia.ricedonate.fetchrice.model.StepRecord;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.file.FileCache;
import com.dalmetia.ricedonate.util.AesCrypto;
import com.dalmetia.ricedonate.util.DebugLog;

import java.io.IOException;

public class MoveInfoStore {

    public synchronized static StepRecord loadMoveInfo(Context context) {
        StepRecord mi = null;
        // The same hash names the file and is stamped onto the result, so each account reads only
        // its own file.
        String uuid = AccountManager.getInstance().getUidMd5();
        byte [] data = FileCache.read(context, "move", "moveinfo_en_" + uuid);
        byte [] decryptedData = null;
        // Content of 10 bytes or fewer counts as absent. A decryption failure is logged and leaves
        // decryptedData null, so the caller gets a fresh record rather than an exception.
        if (data != null && data.length > 10) {
            try {
                decryptedData = AesCrypto.decrypt(data, accountKey(uuid));
            } catch (Exception e) {
                DebugLog.logError(e.getMessage());
                e.printStackTrace();
            }
        } 
        if (decryptedData != null && decryptedData.length > 10) {
            mi = StepRecord.fromJson(new String(decryptedData));
        }
        // Covers a missing, short or undecryptable file as well as a null from fromJson.
        if (mi == null) {
            mi = new StepRecord();
        }
        // Overwritten even when a record was parsed, so a later saveMoveInfo targets the same file
        // and key.
        mi.userId = uuid;
        return mi;
    }
    
    // Key derived from the user id.
    private static String accountKey(String uuid) {
        return "uuid" + uuid;
    }

    /**
     * File name and key come from info.userId, not the current account. A record serializing to
     * empty text is not written.
     */
    public synchronized static void saveMoveInfo(Context context, StepRecord info) {
        String data = StepRecord.toJson(info);
        if (!TextUtils.isEmpty(data)) {
        	try {
                byte [] encryptedData = AesCrypto.encrypt(data.getBytes(), accountKey(info.userId));
                FileCache.write(context, "move", "moveinfo_en_" + info.userId, encryptedData);
            } catch (Exception e) {
                DebugLog.logError(e.getMessage());
                e.printStackTrace();
                // On failure the plain JSON bytes are written under the name without the "_en_"
                // part.
                FileCache.write(context, "move", "moveinfo_" + info.userId, data.getBytes());
            }
        }
    }
}
