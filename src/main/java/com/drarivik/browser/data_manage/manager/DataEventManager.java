/*
 * Holds every registered data event and runs startup, file loading and updates over them, picking
 * events by readiness or by type. DataManager calls the startup and load passes twice: first for
 * events that are not ready, later for ready ones. It also routes update notifications here. A
 * file is loaded only when UpdateInfoManager's version for the type is newer than the stored one,
 * and a successful load or update writes the new version back. Each loop catches exceptions per
 * event, so one failing event does not stop the rest.
 */
package com.drarivik.browser.data_manage.manager;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.manager.update.IUpdateHandler;
import com.drarivik.browser.data_manage.manager.update.UpdateInfoManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataEventManager extends HandlerDataManager implements IDataUpdateComplete
{
    private static  DataEventManager instance;

    public static DataEventManager getInstance()
    {
        if(instance==null)
        {
            instance = new DataEventManager();
        }
        return instance;
    }

    private DataEventManager()
    {

    }

    /**
     * Filled in registration order by DataManager; every pass below walks it in that order and
     * keeps duplicates.
     */
    private List<IDataEvent> events = new ArrayList<IDataEvent>();//事件对应的处理对象

    public void registerEvent(IDataEvent event)
    {
        events.add(event);
    }


	/**
	 * True only when ver is non-empty and either no version is stored or ver is numerically
	 * greater. For example, 12 over a stored 10 is true, 10 over 10 is false, a null or empty ver
	 * is false, and 3 with nothing stored is true. Non-numeric strings throw
	 * NumberFormatException, which the callers' catch blocks absorb. type indexes
	 * IUpdateHandler.MODULES, so it must be in range.
	 */
	private boolean needsUpdate(int type, String ver)
    {
       boolean result = true;

       String oldVer = DataManager.getInstance().getVerManager().getVersion(IUpdateHandler.MODULES[type]);

       if(ver!=null && !ver.isEmpty())
       {
          if(oldVer!=null && !oldVer.isEmpty() && Integer.valueOf(ver)<=Integer.valueOf(oldVer))
          {
              result = false;
          }
       }
       else
       {
          result = false;
       }
       return result;
	}

    /**
     * Notifies every event of this type through applyUpdate; exceptions are caught, so the method
     * always returns true.
     */
    public boolean applyUpdateType(int type)
    {
        for(int i=0;i<events.size();i++)
        {
            IDataEvent evt = events.get(i);
            if(evt.getType()==type)
            {
                try{
                    applyUpdate(evt);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void applyUpdate(IDataEvent event){
        int type = event.getType();
        UpdateInfoManager.getInstance().getFilePath(type);
        event.onUpdateFinish();
    }

    public boolean loadPending()
    {
        for(int i=0;i<events.size();i++)
        {
            try{
                if(!events.get(i).isReady())
                {
                    loadVersion(events.get(i));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean updateType(int type)
    {
        for(int i=0;i<events.size();i++)
        {
            IDataEvent evt = events.get(i);
            if(evt.getType()==type)
            {
                try{
                    startUpdateEvent(evt);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        return true;
    }



    /**
     * The listener is this object, so the event's completion comes back through onUpdateComplete
     * below.
     */
    private void startUpdateEvent(IDataEvent e)
    {
        int type = e.getType();
        String fileName = UpdateInfoManager.getInstance().getFilePath(type);
        e.startUpdate(fileName, this);//开始进行文件更新
    }

    public boolean loadReady()
    {
        for(int i=0;i<events.size();i++)
        {
            try{
                if(events.get(i).isReady())
                {
                    loadVersion(events.get(i));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return true;
    }

    public void runPendingStartup()
    {
        for(int i=0;i<events.size();i++)
        {
            try{
                if(!events.get(i).isReady())
                {
                    events.get(i).startup();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void runReadyStartup()
    {
        for(int i=0;i<events.size();i++)
        {
            try{
                if(events.get(i).isReady())
                {
                    events.get(i).startup();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when the version is not newer or the file is missing. Otherwise the event
     * loads the file, and a usage report with module and ver is sent whether or not loading
     * worked; only a successful load stores ver.
     */
    private boolean loadVersion(IDataEvent e)
    {
        int type = e.getType();
        boolean result = false;
        String fileName = UpdateInfoManager.getInstance().getFilePath(type);
        String ver = UpdateInfoManager.getInstance().getVersion(type);
        if(!needsUpdate(type,ver))
        {
            return false;
        }
        else
        {
            File file = new File(fileName);
            if(!file.exists())
            {
                result = false;
            }
            else{
                result = e.loadFile(fileName);
                HashMap<String, String> log = new HashMap<String, String>();
                log.put("module", IUpdateHandler.MODULES[type]);
                log.put("result", "0");
                log.put("ver", ver);
                UserBehaviorLogManager.reportWithParams("85", "3", log);
                if(!result){
                    return false;
                }
                // A zero result from updateVersion is treated as no stored record for the module,
                // so insertVersion adds one.
                long sver = DataManager.getInstance().getVerManager().updateVersion(IUpdateHandler.MODULES[type],ver);
                if(sver==0){
                    DataManager.getInstance().getVerManager().insertVersion(IUpdateHandler.MODULES[type],ver);
                }
            }
        }
        return result;
    }

    /**
     * Failed updates are ignored and keep the old stored version; successful ones store the
     * current UpdateInfoManager version on the handler thread.
     */
    @Override
    public void onUpdateComplete(final int type,boolean result)
    {
        if(!result)
        {
            return;
        }
        runOnHandlerThread(new Runnable()
        {
            @Override
            public void run()
            {
                String ver = UpdateInfoManager.getInstance().getVersion(type);
                long sver = DataManager.getInstance().getVerManager().updateVersion(IUpdateHandler.MODULES[type],ver);
                if(sver==0){
                    DataManager.getInstance().getVerManager().insertVersion(IUpdateHandler.MODULES[type],ver);
                }
            }
        });
    }
}
