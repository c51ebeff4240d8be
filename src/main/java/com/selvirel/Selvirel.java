/*
 * Routes app calls to whichever of two casting drivers is currently casting, and passes driver
 * events on to a list of listeners. Init builds the listener list, then initializes each driver
 * with the shared drvCbs and its slot index. When a driver reports a cast start, drvCbs records
 * its index as current and disables casting on the other slot. On cast end it clears the index and
 * re-enables both. Calls such as RequsetKeyFrame or GetVideoFrame go through getCurrentDrv and
 * return a neutral value when no cast is active.
 */
package com.selvirel;

import android.content.Context;
import android.util.Log;

import com.selvirel.peldazo.DrvHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Front end over the two casting drivers. Slot 0 holds com.selvirel.peldazo.DrvHelper and slot 1
 * holds com.selvirel.bozee.DrvHelper. Each driver is given its slot number as the index it reports
 * back through DrvCbs.
 */
public class Selvirel
{

    /**
     * Creates the single instance on the first call and keeps it in a public static field.
     */
    public  static Selvirel GetInstance()
    {
        if (m_instance == null) {
            m_instance = new Selvirel();
        }
        return m_instance;
    }

    /**
     * Must run before AddCallBack, because the callback list is created here and AddCallBack drops
     * callbacks while the list is null. Calling it again replaces the list, so earlier
     * registrations are lost; the callback from SetCallBack is kept.
     */
    public void Init(Context ctx)
    {
        m_appContent = ctx;
        m_selvirelCbList = new ArrayList<>();
        // If SetCallBack was never called, m_selvirelCbs is null and AddCallBack ignores it.
        AddCallBack(m_selvirelCbs);
        m_drvCbs = new drvCbs();

        for (int i=0; i<MAX_DRV_NUM; i++) {
            m_drvList[i] = null;
        }

        // Each driver gets the context before its Init call. The index passed to Init is the same
        // slot it is stored under, which drvCbs.onCastStart relies on to mark the current driver.
        DrvHelper drvHelper = DrvHelper.GetInstance();
        drvHelper.SetContext(m_appContent);
        drvHelper.Init(m_drvCbs, 0);
        m_drvList[0] = drvHelper;

        com.selvirel.bozee.DrvHelper bozeeDrvHelper = com.selvirel.bozee.DrvHelper.GetInstance();
        bozeeDrvHelper.SetContext(m_appContent);
        bozeeDrvHelper.Init(m_drvCbs, 1);
        m_drvList[1] = bozeeDrvHelper;
    }

    /**
     * Tears down every non-null driver slot; the listener list, the current index and the slot
     * contents are left as they were.
     */
    public void UnInit()
    {
        for (int i=0; i<MAX_DRV_NUM; i++) {
            DrvInterface drv = m_drvList[i];
            if (drv != null) {
                drv.UnInit();
            }
        }
    }

    /**
     * The callback set here is told of every event, as one more entry of the list, in place of
     * the one set before.
     */
    public void SetCallBack(SelvirelCbs cbs)
    {
        // RemoveCallBack compares by reference and ignores null, so on a first call with no
        // previous listener only the add takes effect.
        RemoveCallBack(m_selvirelCbs);
        m_selvirelCbs = cbs;
        AddCallBack(cbs);
    }

    /**
     * Listeners are appended without a duplicate check, so the same object added twice is notified
     * twice for each event.
     */
    public void AddCallBack(SelvirelCbs cbs)
    {
        if (cbs == null) {
            return;
        }

        if (m_selvirelCbList == null) {
            return;
        }

        m_selvirelCbList.add(cbs);
    }

    public void RemoveCallBack(SelvirelCbs cbs)
    {
        if (cbs == null) {
            return;
        }

        if (m_selvirelCbList == null) {
            return;
        }

        // Only the first entry identical to cbs is removed; a second copy of the same listener
        // stays registered.
        for (int i=0; i<m_selvirelCbList.size(); i++) {
            SelvirelCbs selvirelCbs = m_selvirelCbList.get(i);
            if (selvirelCbs == cbs) {
                m_selvirelCbList.remove(i);
                break;
            }
        }
    }

    /**
     * Returns -1 when no cast is active, otherwise the current driver's own result.
     */
    public int RequsetKeyFrame()
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return -1;
        }

        return drv.RequestKeyFrame();
    }

    public void CloseCast()
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return;
        }

        drv.CloseCast();
    }

    /**
     * Reports DRV_TYPE_NONE while no driver is casting, so the result tells the caller which
     * driver type is casting now.
     */
    public int GetDrvType()
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return Constants.DrvType.DRV_TYPE_NONE;
        }

        return drv.GetDrvType();
    }

    /**
     * Returns 0 when nothing is casting; otherwise the current driver's result is passed through
     * unchanged.
     */
    public int GetVideoFrame(byte[] buf)
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return 0;
        }

        return drv.GetVideoFrame(buf);
    }

    public int GetAudioFrame(byte[] buf)
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return 0;
        }

        return drv.GetAudioFrame(buf);
    }

    /**
     * Dropped without notice while no cast is active.
     */
    public void UpdateVideoResolution(int cmd, int data)
    {
        DrvInterface drv = getCurrentDrv();
        if (drv == null) {
            return;
        }
        drv.UpdateVideoResolution(cmd, data);
    }

    public void SetUsbDeviceConfig(String ssid, String password, String softApAddress)
    {
        // only the driver of type 1 accepts a usb device config
        DrvInterface drv = null;
        // Scans the slots for the first driver that reports DRV_TYPE_BOZEE. If none matches, drv
        // ends as the last slot, and the type check below turns that case into a return.
        for (int i=0; i<m_drvList.length; i++) {
            drv = m_drvList[i];
            if (drv.GetDrvType() == Constants.DrvType.DRV_TYPE_BOZEE) {
                break;
            }
        }
        if (drv == null) {
            return;
        }

        if (drv.GetDrvType() != Constants.DrvType.DRV_TYPE_BOZEE) {
            return;
        }

        Log.e(TAG, "###@@@_1: SetUsbDeviceConfig! ");
        drv.SetUsbDeviceConfig(ssid, password, softApAddress);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////private interface////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    private DrvInterface getCurrentDrv()
    {
        // m_crrntDrvIndex is -1 outside a cast, and this bounds check maps it to null; each method
        // that forwards to the current driver relies on that null.
        if (m_crrntDrvIndex < 0 || m_crrntDrvIndex >= MAX_DRV_NUM) {
            return null;
        }
        return m_drvList[m_crrntDrvIndex];
    }

    /**
     * Same setup as Init, except no context is passed to the drivers and the SetCallBack listener
     * is not re-added to the new list.
     */
    private void init()
    {
        m_selvirelCbList = new ArrayList<>();
        m_drvCbs = new drvCbs();

        for (int i=0; i<MAX_DRV_NUM; i++) {
            m_drvList[i] = null;
        }

        DrvHelper drvHelper = DrvHelper.GetInstance();
        drvHelper.Init(m_drvCbs, 0);
        m_drvList[0] = drvHelper;

        com.selvirel.bozee.DrvHelper bozeeDrvHelper = com.selvirel.bozee.DrvHelper.GetInstance();
        bozeeDrvHelper.Init(m_drvCbs, 1);
        m_drvList[1] = bozeeDrvHelper;
    }

    /**
     * Receives events from every driver and passes them to the registered SelvirelCbs in
     * registration order, skipping null entries.
     */
    private class drvCbs implements DrvCbs
    {
        /**
         * With drvIndex 1, the loop sets the current index to 1 and calls SetCanCast(false) on
         * slot 0; the casting driver itself is not passed SetCanCast. A drvIndex outside 0 to 1
         * matches no slot, so both drivers are blocked and the current index is unchanged.
         */
        @Override
        public void onCastStart(int drvIndex)
        {
            // the casting driver becomes current, all others are blocked from casting
            for (int i=0; i<MAX_DRV_NUM; i++) {
                if (i == drvIndex) {
                    m_crrntDrvIndex = drvIndex;
                } else {
                    DrvInterface drvInterface = m_drvList[i];
                    if (drvInterface != null) {
                        drvInterface.SetCanCast(false);
                    }
                }
            }

            // Listeners are told of the start only after the current index is set, so calls they
            // make from onCastStart already reach the casting driver.
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onCastStart();
                    }
                }
            }
        }

        @Override
        public void onCastEnd(int drvIndex)
        {
            // The index is cleared before listeners are notified, so during onCastEnd the
            // forwarding methods already act as if no cast is active; drvIndex is not consulted
            // here.
            m_crrntDrvIndex = -1;
            for (int i=0; i<MAX_DRV_NUM; i++) {
                DrvInterface drvInterface = m_drvList[i];
                if (drvInterface != null) {
                    drvInterface.SetCanCast(true);
                }
            }

            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onCastEnd();
                    }
                }
            }
        }

        @Override
        public void onVideoResolutionChanged(int width, int height)
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onVideoResolutionChanged(width, height);
                    }
                }
            }
        }

        @Override
        public void onAudioInfoUpdate(int frequencyInHz, int channelCount, int audioFormat)
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onAudioInfoUpdate(frequencyInHz, channelCount, audioFormat);
                    }
                }
            }
        }

        /**
         * USB device events are forwarded whether or not a cast is active.
         */
        @Override
        public void onUsbDeviceReady()
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onUsbDeviceReady();
                    }
                }
            }
        }

        @Override
        public void onUsbDeviceConfigureSuccess()
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onUsbDeviceConfigureSuccess();
                    }
                }
            }
        }

        @Override
        public void onUsbDeviceConfigureFailed(int errno)
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onUsbDeviceConfigureFailed(errno);
                    }
                }
            }
        }

        @Override
        public void onUsbDeviceDetached()
        {
            if (m_selvirelCbList != null) {
                for (int i=0; i<m_selvirelCbList.size(); i++) {
                    SelvirelCbs cbs = m_selvirelCbList.get(i);
                    if (cbs != null) {
                        cbs.onUsbDeviceDetached();
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////private variable//////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public static Selvirel              m_instance      = null;

    private final String                TAG             = "Selvirel::@@";
    private Context                     m_appContent    = null;

    private final int                   MAX_DRV_NUM     = 2;
    private DrvInterface []             m_drvList       = new DrvInterface[MAX_DRV_NUM];
    /**
     * Index into m_drvList of the driver that last reported a cast start, or -1 when none is
     * casting.
     */
    private int                         m_crrntDrvIndex = -1;

    /**
     * Listener from SetCallBack, also held in m_selvirelCbList so that the next SetCallBack can
     * remove it.
     */
    private SelvirelCbs                 m_selvirelCbs   = null;
    private drvCbs                      m_drvCbs        = null;
    /**
     * Null until Init; while it is null, AddCallBack and RemoveCallBack do nothing and drvCbs
     * forwards no events.
     */
    private List<SelvirelCbs>           m_selvirelCbList = null;
}
