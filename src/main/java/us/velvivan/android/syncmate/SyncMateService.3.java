package us.velvivan.android.syncmate;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SyncMateService extends Service {

    public NotificationManager mNM;

    public Context mContext;
    public Boolean nowSyncing = false;
    PowerManager.WakeLock wl = null;
    WifiManager.WifiLock wlwifi = null;
    public String AndrouidUID = null;

    public ProviderApi m_events = null;
    public ProviderApi m_contacts = null;
    public BrowserApi m_bookmarks = null;
    public CallLogApi m_calllog = null;
    public ProviderApi m_mediafiles = null;
    public SmsApi m_sms = null;

    public SQLiteDatabase syncmate_db;
    public String current_client_id = null;
    List<ContentValues> receivedSMS = new ArrayList<ContentValues>();

    public class workConnection extends Thread
    {
        InputStream socketIs;
        OutputStream socketOs;
        File cachedFile = null;
        RandomAccessFile cachedRAF = null;
        Boolean cachedRAFWritable = false;
        SecondaryCardChannel cachedSCC = null;
        ByteBuffer longData = null;

        @Override
        public void run() {
            nowSyncing = false;

            int PACKET_MAXSIZE = 15*1024;
            // response code sent back when a request fails
            final short RESPONSE_ERROR = 19;
            byte[] receiveDataT = new byte[PACKET_MAXSIZE];
            byte[] receiveData = new byte[PACKET_MAXSIZE];
            byte[] ok_data = new byte[1];
            ok_data[0] = 0x00;
            byte[] sendData = new byte[PACKET_MAXSIZE];

            ByteBuffer bbReceive = ByteBuffer.wrap(receiveData);
            ByteBuffer bbSend = ByteBuffer.wrap(sendData);
            bbReceive.order(ByteOrder.LITTLE_ENDIAN);
            bbSend.order(ByteOrder.LITTLE_ENDIAN);

            try
            {
                short hdr_channel, hdr_proto, hdr_size;

                if (wl.isHeld())
                    wl.release();
                if (wlwifi != null)
                {
                    if (wlwifi.isHeld())
                        wlwifi.release();
                }
                try
                {
                    WifiConfiguration wfc = new WifiConfiguration();
                    if (wfc.status == WifiConfiguration.Status.CURRENT)
                    {
                        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        wlwifi = wifiMan.createWifiLock("lockedBySyncMate");
                        Log.i("syncmate", "WiFi connected, acquiring wakelock..");
                    }
                    else
                        wlwifi = null;
                }
                catch (final Exception e)
                {
                    wlwifi = null;
                }
                wl.acquire();
                if (wlwifi != null)
                    wlwifi.acquire();
                while (isConnected())
                {
                    int rd;

                    if (bbReceive.capacity() != PACKET_MAXSIZE)
                    {
                        bbReceive = ByteBuffer.wrap(receiveData);
                        bbReceive.order(ByteOrder.LITTLE_ENDIAN);
                    }
                    try
                    {
                        rd = socketIs.read(receiveData);
                    }
                    catch (IOException e)
                    {
                        Log.e("syncmate", e.toString());
                        cancel();
                        break;
                    }

                    if (rd == -1)
                    {
                        Log.e("syncmate", "-1 from socket stream :(");
                        cancel();
                        break;
                    }
                    else if (rd > 0)
                    {
                        int pos = rd;

                        while (isConnected() && 6 > pos)
                        {
                            rd = socketIs.read(receiveDataT);
                            System.arraycopy(receiveDataT, 0, receiveData, pos, rd);
                            pos += rd;
                        }
                        hdr_size = bbReceive.getShort(4);
                        hdr_channel = bbReceive.getShort(2);
                        hdr_proto = bbReceive.getShort(0);

                        while (isConnected() && (hdr_size+6) > pos)
                        {
                            rd = socketIs.read(receiveDataT);
                            System.arraycopy(receiveDataT, 0, receiveData, pos, rd);
                            pos += rd;
                        }
                        if (pos == 196 && hdr_proto == 0)
                        {
                            Log.d("syncmate", ":(");
                        }
                        if (pos != hdr_size + 6)
                            continue;

                        short command = (short) (hdr_proto + 1);
                        int out_D = 8;

                        // a request that follows fragments is completed from the collected data
                        if (92 != hdr_proto)
                        {
                            if (longData != null || bbReceive.capacity() != PACKET_MAXSIZE)
                            {
                                if (longData == null)
                                    bbReceive = ByteBuffer.wrap(receiveData);
                                else
                                {
                                    ByteBuffer bbtmp = ByteBuffer.allocate(longData.capacity() + hdr_size);
                                    System.arraycopy(longData.array(), 0, bbtmp.array(), 0, longData.capacity());
                                    longData = bbtmp;
                                    System.arraycopy(receiveData, 6, longData.array(), longData.capacity() - hdr_size, hdr_size);
                                    bbReceive = longData;
                                    longData = null;
                                }
                                bbReceive.order(ByteOrder.LITTLE_ENDIAN);
                            }
                        }

                        try
                        {
                            switch (hdr_proto) {
                                case 0:
                                {
                                    int count;
                                    synchronized (receivedSMS)
                                    {
                                        count = receivedSMS.size();
                                    }
                                    if (count > 0)
                                    {
                                        // ask the client to fetch the received SMS
                                        bbSend.putInt(6, 320);
                                        out_D = 4;
                                    }
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case 6: // get contact
                                {
                                    long item_id = bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initContactApiIfNeeded())
                                        ret = m_contacts.get(String.valueOf(item_id));
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 8: // set contact
                                {
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0,
                                            bbReceive.array().length - 14);
                                    if (initContactApiIfNeeded() && m_contacts.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 10: // add contact
                                {
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0,
                                            bbReceive.array().length - 6);
                                    Long item_id = null;
                                    if (initContactApiIfNeeded())
                                        item_id = m_contacts.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case 12: // delete contact
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initContactApiIfNeeded() && m_contacts.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 14: // exchange ids with the client
                                {
                                    if (hdr_size > 0)
                                    {
                                        String macid = new String(bbReceive.array(),
                                                6, hdr_size, "UTF8");
                                        Log.i("syncmate", "remote mac id - " + macid);

                                        byte[] data = AndrouidUID.getBytes("UTF8");
                                        System.arraycopy(data, 0, sendData, 6, data.length);
                                        out_D = data.length;

                                        Cursor cursor = syncmate_db.rawQuery("select _id from clients where client=?", new String[] { macid });
                                        if (cursor == null || cursor.getCount() == 0)
                                        {
                                            if (cursor != null)
                                                cursor.close();

                                            ContentValues cv = new ContentValues();
                                            cv.put("client", macid);
                                            syncmate_db.insert("clients", null, cv);
                                            cursor = syncmate_db.rawQuery("select _id from clients where client=?", new String[]{macid});
                                        }
                                        cursor.moveToFirst();
                                        current_client_id = cursor.getString(0);
                                        cursor.close();
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 20: // check contacts
                                {
                                    bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initContactApiIfNeeded())
                                        ret = m_contacts.check();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 22: // erase all contacts
                                    if (initContactApiIfNeeded() && m_contacts.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 24: // commit contacts
                                    if (initContactApiIfNeeded() && m_contacts.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 26: // refresh sync state
                                {
                                    short syncType = bbReceive.getShort(6);
                                    syncmate_db.beginTransaction();
                                    try
                                    {
                                        if (syncType == 0 && initEventApiIfNeeded())
                                            m_events.refreshSync();
                                        else if (syncType == 1 && initContactApiIfNeeded())
                                            m_contacts.refreshSync();
                                        else if (syncType == 4)
                                            m_bookmarks.refreshSync();
                                        else if (syncType != 2 && syncType != 3)
                                            command = RESPONSE_ERROR;
                                        syncmate_db.setTransactionSuccessful();
                                    }
                                    catch (Exception e)
                                    {
                                        Log.e("syncmate", e.toString());
                                        command = RESPONSE_ERROR;
                                    }
                                    finally
                                    {
                                        syncmate_db.endTransaction();
                                    }
                                    out_D = 0;
                                    break;
                                }

                                case 28: // get event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    byte[] ret = null;
                                    if (initEventApiIfNeeded())
                                        ret = m_events.get(String.valueOf(item_id));
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 30: // set event
                                {
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0,
                                            bbReceive.array().length - 14);
                                    if (initEventApiIfNeeded() && m_events.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 32: // add event
                                {
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0,
                                            bbReceive.array().length - 6);
                                    Long item_id = null;
                                    if (initEventApiIfNeeded())
                                        item_id = m_events.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case 34: // delete event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initEventApiIfNeeded() && m_events.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 36: // check events
                                {
                                    byte[] ret = null;
                                    if (initEventApiIfNeeded())
                                    {
                                        m_events.weekbefore = bbReceive.getInt(6);
                                        m_events.weekafter = bbReceive.getInt(10);
                                        bbReceive.getLong(6);
                                        ret = m_events.check();
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 38: // erase all events
                                    if (initEventApiIfNeeded() && m_events.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 40: // commit events
                                    if (initEventApiIfNeeded() && m_events.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 56: // read from file
                                {
                                    short fsize = bbReceive.getShort(6);
                                    if (fsize > 0)
                                    {
                                        String fname = new String(bbReceive.array(), 8, fsize);
                                        if (cachedFile == null || cachedRAF == null
                                                || (fname.compareTo(cachedFile.getPath()) != 0)
                                                || (!cachedFile.canRead()))
                                        {
                                            closeCachedFile();

                                            cachedFile = new File(fname);
                                            if (cachedFile.exists() && cachedFile.canRead())
                                            {
                                                if (cachedFile.canWrite())
                                                {
                                                    try
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "rw");
                                                        cachedRAFWritable = true;
                                                    }
                                                    catch (final Exception e1)
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "r");
                                                        cachedRAFWritable = false;
                                                    }
                                                }
                                                else
                                                {
                                                    cachedRAF = new RandomAccessFile(
                                                            cachedFile, "r");
                                                    cachedRAFWritable = false;
                                                }
                                            }
                                        }
                                    }

                                    int offset = fsize + 8;
                                    long fpos = bbReceive.getLong(offset);
                                    short flen = bbReceive.getShort(offset + 8);

                                    if (cachedFile != null && cachedRAF != null && flen <= PACKET_MAXSIZE-6)
                                    {
                                        cachedRAF.seek(fpos);
                                        out_D = cachedRAF.read(sendData, 6, flen);
                                        if (out_D < 0)
                                            out_D = 0;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 58: // write to file
                                {
                                    short fsize = bbReceive.getShort(6);
                                    if (fsize > 0)
                                    {
                                        String fname = new String(bbReceive.array(), 8, fsize);
                                        if ((cachedFile == null)
                                                || ((cachedRAF == null || !cachedRAFWritable) && cachedSCC == null)
                                                || (fname.compareTo(cachedFile.getPath()) != 0)
                                                || (!cachedFile.canWrite()))
                                        {
                                            closeCachedFile();

                                            cachedFile = new File(fname);
                                            fname = cachedFile.getAbsolutePath();

                                            DocumentFile pathDocForWrite = null;
                                            boolean docNeeded = cachedFile.exists() && !cachedFile.canWrite();
                                            if (docNeeded)
                                                pathDocForWrite = makeDocument(fname);

                                            if (!docNeeded || pathDocForWrite != null)
                                            {
                                                try
                                                {
                                                    if (cachedFile.exists() && !cachedFile.canRead())
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "w");
                                                    }
                                                    else
                                                    {
                                                        cachedRAF = new RandomAccessFile(
                                                                cachedFile, "rw");
                                                    }

                                                    cachedRAFWritable = true;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // no direct access: write through the document provider
                                                    if (pathDocForWrite == null || !pathDocForWrite.exists())
                                                    {
                                                        File pathForWrite = cachedFile.getParentFile();
                                                        DocumentFile parentDoc = makeDocument(pathForWrite.getAbsolutePath());

                                                        if (parentDoc != null)
                                                        {
                                                            pathDocForWrite = parentDoc.createFile(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fname)), cachedFile.getName());
                                                        }
                                                    }
                                                    if (pathDocForWrite != null)
                                                        cachedSCC = new SecondaryCardChannel(pathDocForWrite.getUri(), SyncMateService.this);
                                                }
                                            }
                                        }
                                    }

                                    long fpos = bbReceive.getLong(fsize + 8);
                                    if (cachedFile != null
                                            && (cachedRAF != null || cachedSCC != null))
                                    {
                                        if (cachedSCC != null)
                                        {
                                            cachedSCC.position(fpos);
                                            ByteBuffer wdata = ByteBuffer.wrap(bbReceive.array(), 16+fsize, hdr_size-(10+fsize));
                                            cachedSCC.write(wdata);
                                        }
                                        else
                                        {
                                            cachedRAF.seek(fpos);
                                            cachedRAF.write(bbReceive.array(),
                                                    16 + fsize, hdr_size
                                                            - (10 + fsize));
                                        }
                                        short out_U = (short) (hdr_size - (10 + fsize));
                                        bbSend.putShort(6, out_U);
                                        out_D = 2;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 60: // list a folder
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    if (!f.exists() || !f.isDirectory() || !f.canRead())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    File filesList[] = f.listFiles();

                                    Boolean canRm = hasAccess(fname);

                                    bbSend.position(6);
                                    out_D = 0;
                                    for (File fl : filesList)
                                    {
                                        short flags = 0;
                                        byte[] flname = fl.getName().getBytes("UTF8");
                                        short namesize = (short) flname.length;
                                        if (fl.isDirectory())
                                        {
                                            flags |= 0x10;

                                            String NotAnModel = fl.getAbsolutePath();
                                            String physicalModel = fl.getCanonicalPath();
                                            if (!NotAnModel.equals(physicalModel))
                                            {
                                                flags |= 3840;

                                                if (NotAnModel.startsWith(physicalModel))
                                                {
                                                    Log.i("syncmate", "Skip possible recursive link: " + NotAnModel + " to " + physicalModel);
                                                    continue;
                                                }
                                            }
                                        }
                                        if (fl.isHidden())
                                            flags |= 2;

                                        if (fl.canWrite() || canRm || hasAccess(fl.getAbsolutePath()))
                                            flags |= 1;

                                        while (bbSend.remaining() < (namesize + 20))
                                            bbSend = grow(bbSend);
                                        bbSend.putShort(flags);
                                        bbSend.putLong(fl.length());
                                        bbSend.putLong(fl.lastModified());
                                        bbSend.putShort(namesize);
                                        bbSend.put(flname);

                                        out_D += 20 + namesize;
                                    }
                                    break;
                                }

                                case 68: // free and total space
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    while (f != null)
                                    {
                                        if (f.exists() && f.isDirectory())
                                            break;
                                        else
                                            f = f.getParentFile();
                                    }
                                    if (f != null)
                                        fname = f.getAbsolutePath();
                                    else
                                        fname = Environment.getDataDirectory().toString();

                                    if (fname.equals("/"))
                                        fname = Environment.getDataDirectory().toString();

                                    StatFs stats = new StatFs(fname);
                                    if (Build.VERSION.SDK_INT >= 18)
                                    {
                                        long toShow = (stats.getAvailableBlocksLong() * stats.getBlockSizeLong());
                                        bbSend.putLong(6, toShow);
                                        toShow = (stats.getBlockCountLong() * stats.getBlockSizeLong());
                                        bbSend.putLong(14, toShow);
                                    }
                                    else
                                    {
                                        long toShow = (long)stats.getAvailableBlocks()*stats.getBlockSize();
                                        bbSend.putLong(6, toShow);

                                        toShow = (long)stats.getBlockCount() * stats.getBlockSize();
                                        bbSend.putLong(14, toShow);
                                    }
                                    out_D = 16;
                                    break;
                                }

                                case 70: // create a folder
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File ofile = new File(fname);

                                    boolean mkdirFailed = !ofile.exists() && !ofile.mkdir();
                                    if (mkdirFailed)
                                    {
                                        File pathForInsert = ofile.getParentFile();
                                        if (pathForInsert != null)
                                        {
                                            fname = pathForInsert.getAbsolutePath();
                                            DocumentFile pathDocForInsert = makeDocument(fname);
                                            if (pathDocForInsert != null)
                                            {
                                                try
                                                {
                                                    if (pathDocForInsert.createDirectory(ofile.getName()) != null)
                                                        mkdirFailed = false;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // the folder stays reported as not created
                                                }
                                            }
                                        }
                                    }
                                    if ((ofile.exists() && ofile.isFile()) || mkdirFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case 72:
                                case 102: // delete a file
                                {
                                    String fname = new String(bbReceive.array(),
                                            6, hdr_size);
                                    File f = new File(fname);
                                    boolean deleteFailed = f.exists() && !f.delete();
                                    if (deleteFailed)
                                    {
                                        fname = f.getAbsolutePath();
                                        DocumentFile fdoc = makeDocument(fname);
                                        if (fdoc != null)
                                        {
                                            try
                                            {
                                                if (fdoc.delete())
                                                    deleteFailed = false;
                                            }
                                            catch (final Exception e)
                                            {
                                                // the file stays reported as not deleted
                                            }
                                        }
                                    }
                                    if (deleteFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case 86: // query SMS
                                {
                                    byte[] ret = null;
                                    if (initSmsApiIfNeeded())
                                    {
                                        String query = new String(bbReceive.array(), 6, hdr_size);
                                        ret = m_sms.sms(query);
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 92: // one fragment of a long request
                                {
                                    if (longData == null)
                                        longData = ByteBuffer.allocate(pos);
                                    else
                                    {
                                        ByteBuffer bbtmp = ByteBuffer.allocate(longData.capacity() + hdr_size);
                                        System.arraycopy(longData.array(), 0, bbtmp.array(), 0, longData.capacity());
                                        longData = bbtmp;
                                    }
                                    System.arraycopy(receiveData, 6, longData.array(), longData.capacity() - hdr_size, hdr_size);

                                    socketOs.write(ok_data, 0, 1);
                                    out_D = 0;
                                    // acknowledged above, no response packet
                                    command = 0;
                                    break;
                                }

                                case 94: // delete SMS
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initSmsApiIfNeeded() && m_sms.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 100: // device info
                                {
                                    String devinfo = Build.MODEL+"/"+Build.BOARD+
                                            "/"+Build.BRAND+"/"+Build.DEVICE+
                                            "/"+Build.PRODUCT+"/"+Build.TAGS+
                                            "/"+Build.USER+"/"+Build.ID+
                                            "/"+Build.VERSION.RELEASE;
                                    byte[] data = devinfo.getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;

                                    break;
                                }

                                case 106: // version string
                                {
                                    byte[] data = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName.getBytes("UTF8");
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                case 108: // start the activity with the given class name
                                {
                                    String className = new String(bbReceive.array(), 6, hdr_size);
                                    Intent intent = new Intent(Intent.ACTION_MAIN);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setClassName(new Instrumentation().getTargetContext(), className);
                                    mContext.startActivity(intent);
                                    out_D = 0;
                                    break;
                                }

                                case 110: // call log
                                {
                                    byte[] ret = null;
                                    if (initCallApiIfNeeded())
                                        ret = m_calllog.calls();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 114: // send SMS
                                {
                                    if (false == initSmsApiIfNeeded())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbReceive.position(6);
                                    short fsize = bbReceive.getShort();
                                    String phone = new String(bbReceive.array(), bbReceive.position(), fsize);
                                    bbReceive.position(bbReceive.position() + fsize);
                                    fsize = bbReceive.getShort();
                                    String text = new String(bbReceive.array(), bbReceive.position(), fsize);
                                    bbReceive.position(bbReceive.position() + fsize);
                                    fsize = bbReceive.getShort();
                                    boolean addToOutbox = (0 != fsize);
                                    try
                                    {
                                        m_sms.sendSMS(phone, text, addToOutbox);
                                    }
                                    catch (Exception e)
                                    {
                                        String permPhone = "android.permission.READ_PHONE_STATE";
                                        String[] perms = { permPhone };

                                        if (e.toString().contains(permPhone) && getPermissionsSynchroniously(perms))
                                            m_sms.sendSMS(phone, text, addToOutbox);
                                    }
                                    out_D = 0;
                                    break;
                                }

                                case 128: // cancel events
                                    if (initEventApiIfNeeded())
                                        m_events.cancel();
                                    out_D = 0;
                                    break;

                                case 130: // cancel contacts
                                    if (initContactApiIfNeeded())
                                        m_contacts.cancel();
                                    out_D = 0;
                                    break;

                                case 160: // lost contact
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initContactApiIfNeeded() && m_contacts.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 162: // lost event
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (initEventApiIfNeeded() && m_events.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 184: // groups of contacts (0) or events
                                {
                                    byte[] ret = null;
                                    long item_id = bbReceive.getLong(6);

                                    if (item_id == 0L)
                                    {
                                        if (initContactApiIfNeeded())
                                            ret = m_contacts.getGroups();
                                    }
                                    else
                                    {
                                        if (initEventApiIfNeeded())
                                            ret = m_events.getGroups();
                                    }
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 212: // rename
                                {
                                    short fsize = bbReceive.getShort(6);
                                    String fname = new String(bbReceive.array(),
                                            8, fsize);
                                    File ofile = new File(fname);

                                    int newNamePos = 8 + fsize;
                                    short newSize = bbReceive.getShort(newNamePos);
                                    fname = new String(bbReceive.array(),
                                            newNamePos + 2, newSize);
                                    File newfile = new File(fname);

                                    boolean renameFailed = newfile.exists() || (!ofile.exists());
                                    if (!renameFailed)
                                    {
                                        renameFailed = !ofile.renameTo(newfile);

                                        if (renameFailed && (newfile.getParent().equals(ofile.getParent())))
                                        {
                                            fname = ofile.getAbsolutePath();
                                            DocumentFile pathDocForRename = makeDocument(fname);
                                            if (pathDocForRename != null)
                                            {
                                                try
                                                {
                                                    if (pathDocForRename.renameTo(newfile.getName()))
                                                        renameFailed = false;
                                                }
                                                catch (final Exception e)
                                                {
                                                    // the file stays reported as not renamed
                                                }
                                            }
                                        }
                                    }
                                    if (renameFailed)
                                        command = RESPONSE_ERROR;
                                    else
                                        out_D = 0;
                                    break;
                                }

                                case 214: // display size
                                {
                                    WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                                    Display display = wm.getDefaultDisplay();

                                    if (Integer.valueOf(Build.VERSION.SDK_INT) >= 17)
                                    {
                                        DisplayMetrics metrics = new DisplayMetrics();
                                        display.getRealMetrics(metrics);
                                        bbSend.putInt(6, metrics.widthPixels); // 6..9
                                        bbSend.putInt(10, metrics.heightPixels); // 10..13
                                    }
                                    else
                                    {
                                        bbSend.putInt(6, display.getWidth());
                                        bbSend.putInt(10, display.getHeight());
                                    }
                                    break;
                                }

                                case 222: // set modified time
                                {
                                    short fsize = bbReceive.getShort(6);
                                    String fname = new String(bbReceive.array(),
                                            8, fsize);
                                    long last_modified = bbReceive.getLong(8+fsize);

                                    File f = new File(fname);
                                    if (f.exists())
                                    {
                                        f.setLastModified(last_modified);
                                        out_D = 0;
                                    }
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 228: // sync started
                                    nowSyncing = true;
                                    out_D = 0;
                                    break;

                                case 230: // sync stopped
                                    closeCachedFile();

                                    nowSyncing = false;
                                    out_D = 0;
                                    break;

                                case 234: // get bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    byte[] ret = m_bookmarks.get(String.valueOf(item_id));

                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 236: // set bookmark
                                {
                                    Long item_id = bbReceive.getLong(6);
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 14, data, 0, bbReceive.array().length-14);
                                    if (m_bookmarks.set(item_id.toString(), data))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 238: // add bookmark
                                {
                                    byte[] data = new byte[bbReceive.array().length];
                                    System.arraycopy(bbReceive.array(), 6, data, 0, bbReceive.array().length-6);
                                    Long item_id = m_bookmarks.add(data);
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case 240: // delete bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (m_bookmarks.delete(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 242: // check bookmarks
                                {
                                    bbReceive.getLong(6);
                                    byte[] ret = m_bookmarks.check();
                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 244: // erase all bookmarks
                                    if (m_bookmarks.deleteAll())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 246: // commit bookmarks
                                    if (m_bookmarks.commit())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 248: // lost bookmark
                                {
                                    long item_id = bbReceive.getLong(6);
                                    if (m_bookmarks.lost(String.valueOf(item_id)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;
                                }

                                case 250: // cancel bookmarks
                                    m_bookmarks.cancel();
                                    out_D = 0;
                                    break;

                                case 274: // file info
                                {
                                    if (hdr_size == 0)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    String fname = new String(bbReceive.array(), 6, hdr_size);
                                    File f = new File(fname);
                                    if (!f.exists())
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    short flags = 0;
                                    if (f.isDirectory())
                                        flags = 16;
                                    if (f.isHidden())
                                        flags |= 2;
                                    if (!f.canWrite() && !hasAccess(fname))
                                        flags |= 1;
                                    bbSend.putShort(6, flags);
                                    bbSend.putLong(8, f.length());
                                    bbSend.putLong(16, f.lastModified());
                                    out_D = 18;
                                    break;
                                }

                                case 276: // external storage directory
                                {
                                    initMediaApiIfNeeded();
                                    if ("mounted".equals(Environment.getExternalStorageState()) == false)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    byte[] data = Environment.getExternalStorageDirectory().toString().getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                case 278: // close file
                                    closeCachedFile();
                                    out_D = 0;
                                    break;

                                case 280: // all playlists
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    byte[] ret = m_mediafiles.allPlaylists();
                                    if (ret == null)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 282: // all tracks
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    byte[] ret = m_mediafiles.allTracks();
                                    if (ret == null)
                                    {
                                        out_D = 0;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 284: // tracks of a playlist
                                {
                                    byte[] ret = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                        ret = m_mediafiles.getTracksForPlaylist(bbReceive.getLong(6));
                                    if (ret == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 286: // add playlist
                                {
                                    Long item_id = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        String playlist_name = new String(bbReceive.array(), 6, hdr_size);
                                        item_id = m_mediafiles.addPlaylist(playlist_name);
                                    }
                                    if (item_id == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, item_id);
                                    break;
                                }

                                case 288: // delete playlist
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delPlaylist(bbReceive.getLong(6)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 290: // rename playlist
                                {
                                    short fsize = bbReceive.getShort(14);
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        Long pid = bbReceive.getLong(6);
                                        String newName = new String(bbReceive.array(), 16, fsize);

                                        if (m_mediafiles.renamePlaylist(pid, newName))
                                        {
                                            out_D = 0;
                                            break;
                                        }
                                    }
                                    command = RESPONSE_ERROR;
                                    break;
                                }

                                case 292: // add track to playlist
                                {
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        if (hdr_size > 16)
                                        {
                                            // track given by path, the new id is returned
                                            short pathlen = bbReceive.getShort(6);
                                            String path = new String(bbReceive.array(), 8, pathlen);

                                            bbSend.putLong(6, m_mediafiles.addTrackToPlayList(path, Long.valueOf(bbReceive.getLong(8+pathlen))));
                                            break;
                                        }
                                        if (m_mediafiles.addTrackToPlayList(Long.valueOf(bbReceive.getLong(6)), Long.valueOf(bbReceive.getLong(14))))
                                        {
                                            out_D = 0;
                                            break;
                                        }
                                    }
                                    command = RESPONSE_ERROR;
                                    break;
                                }

                                case 294: // delete track from playlist
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delTrackFromPlaylist(bbReceive.getLong(6), bbReceive.getLong(14)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 296: // rescan storage
                                    rescanSdcard();
                                    out_D = 0;
                                    break;

                                case 298: // delete track
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)
                                            && m_mediafiles.delTrack(bbReceive.getLong(6)))
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 300: // default media folders
                                {
                                    if (false == initMediaApiIfNeeded()
                                            || Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    String f;
                                    int dirType = bbReceive.getInt(6);
                                    switch (dirType)
                                    {
                                        case 1:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath();
                                            break;
                                        }
                                        case 2:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                                            break;
                                        }
                                        case 0:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                                            break;
                                        }
                                        default:
                                        {
                                            f = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                                            break;
                                        }
                                    }
                                    byte[] data = f.getBytes();
                                    System.arraycopy(data, 0, sendData, 6, data.length);
                                    out_D = data.length;
                                    break;
                                }

                                case 302: // contacts history
                                    if (initContactApiIfNeeded() && m_contacts.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 304: // bookmarks history
                                    if (m_bookmarks.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 306: // events history
                                    if (initEventApiIfNeeded() && m_events.hasHistory())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 308: // scan a media file
                                    if (initMediaApiIfNeeded())
                                        m_mediafiles.scanMediaFile(new String(bbReceive.array(), 6, hdr_size));
                                    out_D = 0;
                                    break;

                                case 310: // track id for a path
                                {
                                    Long retId = null;
                                    if (initMediaApiIfNeeded()
                                            && !Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED))
                                    {
                                        String track = new String(bbReceive.array(), 6, hdr_size);
                                        retId = m_mediafiles.getTrackId(track);
                                    }
                                    if (retId == null)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    bbSend.putLong(6, retId);
                                    break;
                                }

                                case 314: // tablet check
                                    if (isTabletDevice())
                                        out_D = 0;
                                    else
                                        command = RESPONSE_ERROR;
                                    break;

                                case 316: // SDK version
                                    bbSend.putInt(6, Build.VERSION.SDK_INT);
                                    out_D = 4;
                                    break;

                                case 320: // received SMS
                                {
                                    byte[] ret = null;

                                    if (initSmsApiIfNeeded())
                                        ret = m_sms.receivedSMS(receivedSMS);

                                    if (ret == null || ret.length == 0)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }

                                    bbSend.position(6);
                                    while (bbSend.remaining() < ret.length)
                                        bbSend = grow(bbSend);
                                    bbSend.put(ret);
                                    out_D = ret.length;
                                    break;
                                }

                                case 1010: // storage roots, zero separated
                                {
                                    if (false == initMediaApiIfNeeded() || Build.VERSION.SDK_INT < 19)
                                    {
                                        command = RESPONSE_ERROR;
                                        break;
                                    }
                                    out_D = 0;
                                    File[] externalDirs = ContextCompat.getExternalFilesDirs(mContext, null);
                                    bbSend.position(6);
                                    String sdcardPath = new File("/sdcard").getCanonicalPath();
                                    for (File ef : externalDirs)
                                    {
                                        String root = ef.getAbsolutePath().replace("/Android/data/us.velvivan.android.syncmate/files", "");
                                        String rootPath = new File(root).getCanonicalPath();
                                        byte[] data;
                                        if (rootPath.equals(sdcardPath))
                                            data = "/sdcard".getBytes("UTF8");
                                        else
                                            data = rootPath.getBytes("UTF8");
                                        short namesize = (short) data.length;
                                        bbSend.put(data);
                                        bbSend.put((byte) 0);
                                        out_D += namesize + 1;
                                    }
                                    break;
                                }

                                default:
                                    command = RESPONSE_ERROR;
                                    break;
                            }
                        }
                        catch (final Exception e)
                        {
                            Log.e("syncmate", e.toString());
                            command = RESPONSE_ERROR;
                        }

                        if (command > 0) {
                            if (command == RESPONSE_ERROR)
                                out_D = 0;
                            if (bbSend.capacity() > PACKET_MAXSIZE)
                            {
                                // too long for one packet: send fragments, each one acknowledged by the client
                                out_D += 6;
                                bbSend.position(out_D);

                                ByteBuffer bbFragment = ByteBuffer.wrap(sendData);
                                bbFragment.order(ByteOrder.LITTLE_ENDIAN);
                                int orig_pos = 6;
                                do
                                {
                                    System.arraycopy(bbSend.array(), orig_pos, sendData, 6, PACKET_MAXSIZE-6);
                                    orig_pos += PACKET_MAXSIZE-6;
                                    bbFragment.putShort(0, (short) 93);
                                    bbFragment.putShort(2, hdr_channel);
                                    bbFragment.putShort(4, (short) (PACKET_MAXSIZE-6));
                                    socketOs.write(sendData, 0, PACKET_MAXSIZE);

                                    if (socketIs.read() != 0)
                                        throw new Exception("Failed send fragmented packet");
                                } while (bbSend.position() - orig_pos > PACKET_MAXSIZE-6);
                                out_D = bbSend.position() - orig_pos;
                                System.arraycopy(bbSend.array(), orig_pos, sendData, 6, out_D);
                                bbSend = bbFragment;
                            }
                            bbSend.putShort(0, command);
                            bbSend.putShort(2, hdr_channel);
                            bbSend.putShort(4, (short)out_D);
                            out_D += 6;
                            socketOs.write(sendData, 0, out_D);
                        }
                    }
                }
            }
            catch (final Exception e)
            {
                Log.e("syncmate", Log.getStackTraceString(e), e);
            }
            finally
            {
                try
                {
                    if (wl.isHeld())
                        wl.release();
                    if (wlwifi != null)
                    {
                        if (wlwifi.isHeld())
                            wlwifi.release();
                    }
                }
                catch (final Exception e1)
                {
                }
            }

            Log.i("syncmate", "closing connection...");
            try
            {
                if (Build.VERSION.SDK_INT >= 26)
                {
                    mNM.notify(101, serviceRunningNotification(getBaseContext()));
                } else
                {
                    mNM.cancel(101);
                }
            }
            catch (final Exception e)
            {
            }
            cancel();
        }
    }
}
