package com.evdatec.eduscreenshare2;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;

import com.evdatec.screenrecoderlib.Constant;
import com.evdatec.screenrecoderlib.ScreenRecorderCtrl;
import com.evdatec.screenrecoderlib.util.LibConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The user picks a file with the system's picker; it goes to the PC as a CMD_SEND_FILE transfer on
 * the control socket (head, command, name length, name, size, bytes), then RESULT_OK.
 */
public class FileActivity extends Activity {
    private static final int PICK_FILE = 0x301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            finish();
            return;
        }
        final Uri uri = data.getData();
        new Thread() {
            @Override
            public void run() {
                final boolean sent = sendFile(uri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sent) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                });
            }
        }.start();
    }

    /** Copies the picked file to the cache, then writes it to the control socket as sendImage does. */
    private boolean sendFile(Uri uri) {
        String name = uri.getLastPathSegment();
        Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(getCacheDir(), new File(name).getName());
        try {
            copy(getContentResolver().openInputStream(uri), new FileOutputStream(file));
            Socket socket = ScreenRecorderCtrl.getInstance().getSocketService().getSocketCtrl();
            if (socket == null || !socket.isConnected() || socket.isOutputShutdown()) {
                return false;
            }
            byte[] array = file.getName().getBytes();
            ByteBuffer head = ByteBuffer.allocate(2 + 2 + 2 + array.length + 4).order(ByteOrder.LITTLE_ENDIAN);
            head.putShort((short) Constant.PRO_HEAD).putShort((short) LibConstant.CMD_SEND_FILE)
                    .putShort((short) array.length).put(array).putInt((int) file.length());
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(head.array());
            copy(new FileInputStream(file), outputStream);
            return true;
        } catch (Exception e) {
            Log.e("[edu_cast]", "error=", e);
            return false;
        } finally {
            file.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[2048];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
        } finally {
            in.close();
            if (out instanceof FileOutputStream) {
                out.close();
            }
        }
    }
}
