/*
 * Central singleton that builds the browser's data layer and drives its load and update flow. init
 * posts one task to the background handler thread. That task puts every provider's database
 * backend into one composite database and registers file backends, data events and update
 * handlers. It then runs startup and file loading for events that are not ready. startupTasks
 * repeats those two steps for ready events and starts UpdateManager, at once on first launch and 5
 * seconds later otherwise. Update callbacks from UpdateManager come back through onUpdateNotified
 * and onUpdateDownloaded and are forwarded to DataEventManager on the same handler thread.
 */
package com.drarivik.browser.data_manage;

import android.content.Context;

import com.drarivik.browser.data_manage.manager.DataEventManager;
import com.drarivik.browser.data_manage.manager.HandlerDataManager;
import com.drarivik.browser.data_manage.manager.IDataVerChange;
import com.drarivik.browser.data_manage.manager.db_manager.CompositeDbBackend;
import com.drarivik.browser.data_manage.manager.db_manager.DbManager;
import com.drarivik.browser.data_manage.manager.file_manager.FileBackendRegistry;
import com.drarivik.browser.data_manage.manager.update.INotifyUpdate;
import com.drarivik.browser.data_manage.manager.update.SimpleUpdateHandler;
import com.drarivik.browser.data_manage.manager.update.UpdateManager;
import com.drarivik.browser.data_manage.manager.ver_manager.DataVerManager;
import com.drarivik.browser.data_manage.provider.stat.StatProviderEleven;
import com.drarivik.browser.data_manage.provider.stat.StatProviderNine;
import com.drarivik.browser.data_manage.provider.stat.StatProviderTen;
import com.drarivik.browser.data_manage.provider.phone.PhoneFilterProvider;
import com.drarivik.browser.data_manage.provider.update.UpdateProvider;
import com.drarivik.browser.data_manage.provider.game.GameProvider;
import com.drarivik.browser.data_manage.provider.hot_sites.HotSitesProvider;
import com.drarivik.browser.data_manage.provider.home_data.HomeDataProvider;
import com.drarivik.browser.data_manage.provider.settings.SettingsProvider;
import com.drarivik.browser.data_manage.provider.hot_search.HotSearchProvider;
import com.drarivik.browser.data_manage.provider.keyword_sensitive.KeywordSensitiveProvider;
import com.drarivik.browser.data_manage.provider.night_mode.NightModeProvider;
import com.drarivik.browser.data_manage.provider.quick_access.QuickAccessProvider;
import com.drarivik.browser.data_manage.provider.recommend.RecommendDataProvider;
import com.drarivik.browser.data_manage.provider.recommendCloud.RecommendCloudTempDataProvider;
import com.drarivik.browser.data_manage.provider.search_engine.SearchDataProvider;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardDataProvider;
import com.drarivik.browser.data_manage.provider.wabapp_icon.WebAppIconProvider;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.Logger;

/**
*
* DataManager，整个数据管理的“主线”
*
*/
public class DataManager extends HandlerDataManager implements IDataVerChange,INotifyUpdate
{
    /**
     * Created on the first getInstance call and kept for the process; the private constructor
     * leaves all wiring to init.
     */
    private static DataManager instance;

    private UpdateManager updateManager;//升级管理器
    private DataEventManager eventManager;//数据管理事件

    /**
     * Provider fields are built with the object, but none is wired into the database, the file
     * registry or DataEventManager until init's background task runs.
     */
    private QuickAccessProvider quickAccessProvider = new QuickAccessProvider();//快捷入口数据提供
    private RecommendDataProvider recommendProvider = new RecommendDataProvider();//推荐页配置数据提供
    private TipsCardDataProvider tipsCardProvider = new TipsCardDataProvider();//教育页配置数据提供

    /**
     * Receives this object at construction, and its database backend joins the composite in
     * initDatabase. DataEventManager reads and stores module versions through getVerManager.
     */
    private DataVerManager verManager = new DataVerManager(this);//版本管理

    private SearchDataProvider searchProvider = new SearchDataProvider();

    private KeywordSensitiveProvider keywordSensitiveProvider = new KeywordSensitiveProvider();

    private HotSearchProvider hotSearchProvider = new HotSearchProvider();

    private StatProviderTen statProviderTen = new StatProviderTen();

    private StatProviderNine statProviderNine = new StatProviderNine();

    private StatProviderEleven statProviderEleven = new StatProviderEleven();

    private NightModeProvider nightModeProvider = new NightModeProvider();

    private GameProvider gameProvider = new GameProvider();

    private WebAppIconProvider webAppIconProvider = new WebAppIconProvider();

    private PhoneFilterProvider phoneFilterProvider = new PhoneFilterProvider();

    // 云端T不过来的数据
    private RecommendCloudTempDataProvider recommendCloudProvider = new RecommendCloudTempDataProvider();

    public static DataManager getInstance()
    {
        if(instance==null){
            instance = new DataManager();
        }
        return instance;
    }

    private DataManager()
    {

    }

    /**
     * 以初始化的方式初始化整个数据，这个方法只需调用一次
     * @param context
     */
    public void init(Context context)
    {
        // Returns at once when called off the handler thread, and the work runs later in initData.
        // A second call would add every data event to DataEventManager's plain list again, so each
        // event would be started and loaded twice.
        initData(context);
    }

    /**
     * 实现初始化数据流程
     * @param context
     */
    private void initData(final Context context) {
        // Runs inline if already on the handler thread and posts otherwise; all four steps share
        // that one thread, so the event list is filled before any loop reads it.
        runOnHandlerThread(new Runnable() {
            @Override
                public void run() {
                // initManagers must come first because it assigns eventManager and updateManager,
                // which every later step dereferences.
                initManagers(context);
                // Calls startup on events whose isReady is false, then mergeData loads their newer
                // downloaded files; ready events wait for startupTasks.
                loadData();
                mergeData();
                startupTasks();
                }
        });
    }

    /**
     * 初始化数据库
     * @param context
     */
    private void initDatabase(Context context){
        // Every backend is added to one composite, so all nine share a single registration under
        // data.db; recommendCloudProvider supplies its backend through getDatabase instead of
        // getDbBackend.
        CompositeDbBackend composite = CompositeDbBackend.create();
        composite.addBackend(quickAccessProvider.getDbBackend());
        composite.addBackend(recommendProvider.getDbBackend());
        composite.addBackend(tipsCardProvider.getDbBackend());
        composite.addBackend(verManager.getDbBackend());
        composite.addBackend(searchProvider.getDbBackend());
        composite.addBackend(keywordSensitiveProvider.getDbBackend());
        composite.addBackend(hotSearchProvider.getDbBackend());
        composite.addBackend(webAppIconProvider.getDbBackend());
        composite.addBackend(recommendCloudProvider.getDatabase());
        DbManager.getInstance(context).register("data.db", composite, 16);
    }

    /**
     * 初始化所有管理器
     * @param context
     */
    private void initManagers(Context context)
    {
        initDatabase(context);
        registerFileManagers();
        registerDataProviders();
        registerUpdateHandlers();
    }

    /**
     * 对应DataProvider注册到DataEventManager
     */
    private void registerDataProviders() {
        // eventManager is only set here, so mergeData, loadData, their async variants and the
        // update callbacks throw NullPointerException if they run before this step.
        eventManager = DataEventManager.getInstance();

        // These four providers are created inline and kept only by DataEventManager, so no getter
        // here reaches them.
        eventManager.registerEvent(new UpdateProvider());
        eventManager.registerEvent(new HomeDataProvider());
        eventManager.registerEvent(new SettingsProvider());
        eventManager.registerEvent(new HotSitesProvider());

        // The remaining events come from the provider fields, so the getters below hand out the
        // same instances that receive startup and update calls.
        eventManager.registerEvent(quickAccessProvider.getDataEvent());
        eventManager.registerEvent(recommendProvider.getDataEvent());
        eventManager.registerEvent(tipsCardProvider.getDataEvent());
        eventManager.registerEvent(searchProvider.getLoader());
        eventManager.registerEvent(keywordSensitiveProvider.getDataEvent());
        eventManager.registerEvent(hotSearchProvider.getDataEvent());
        eventManager.registerEvent(statProviderNine.getEvent());
        eventManager.registerEvent(statProviderTen.getEvent());
        eventManager.registerEvent(statProviderEleven.getEvent());
        eventManager.registerEvent(nightModeProvider.getDataEvent());
        eventManager.registerEvent(gameProvider.getEvent());
        eventManager.registerEvent(webAppIconProvider.getDataEvent());
        eventManager.registerEvent(phoneFilterProvider.getEvent());
        eventManager.registerEvent(recommendCloudProvider.getLoader());
    }


    /**
     * 注册升级handler，用作在服务器有数据更新时，提供相应的更新
     */
    private void registerUpdateHandlers()
    {
        // Each handler gets a type number and this object, which implements INotifyUpdate and can
        // therefore receive onUpdateNotified and onUpdateDownloaded.
        updateManager = UpdateManager.getInstance();
        updateManager.addHandler(new SimpleUpdateHandler(1,this));
        updateManager.addHandler(new SimpleUpdateHandler(3,this));
        updateManager.addHandler(new SimpleUpdateHandler(20,this));

        updateManager.addHandler(new SimpleUpdateHandler(2,this));
        updateManager.addHandler(new SimpleUpdateHandler(5,this));
        updateManager.addHandler(new SimpleUpdateHandler(6,this));
        updateManager.addHandler(new SimpleUpdateHandler(7,this));
        updateManager.addHandler(new SimpleUpdateHandler(8,this));
        updateManager.addHandler(new SimpleUpdateHandler(9,this));
        updateManager.addHandler(new SimpleUpdateHandler(10,this));
        updateManager.addHandler(new SimpleUpdateHandler(11,this));
        updateManager.addHandler(new SimpleUpdateHandler(13,this));
        updateManager.addHandler(new SimpleUpdateHandler(14,this));
        // Type 15 is registered only when the extra-update preference is on at the moment init
        // runs; changing the preference later does not add or remove this handler.
        if(PrefSettingsModel.getInstance().isExtraUpdateEnabled()){
            updateManager.addHandler(new SimpleUpdateHandler(15,this));
        }
        updateManager.addHandler(new SimpleUpdateHandler(16,this));
        updateManager.addHandler(new SimpleUpdateHandler(17,this));
        updateManager.addHandler(new SimpleUpdateHandler(18,this));
    }

    /**
     * 注册FileBackendProvider
     */
    private void registerFileManagers()
    {
        // Only the night mode, web app icon and phone filter providers register file backends
        // here.
        FileBackendRegistry.register(
            nightModeProvider.getFileBackend()
        );
        FileBackendRegistry.register(
                webAppIconProvider.getFileBackend()
        );
        FileBackendRegistry.register(
                phoneFilterProvider.getFileBackend()
        );
    }

    private void runUpdateChecks()
    {
        updateManager.checkUpdates();
    }

    public void startUpdate(int type)
    {
        // Delegates straight to UpdateManager; updateManager is null until registerUpdateHandlers
        // has run inside init's background task.
        updateManager.startUpdate(type);
    }

    private void startupTasks()
    {
        // On first launch, ready events are started and loaded and update checks begin immediately
        // on the handler thread; on later launches the same four steps are posted with a 5000 ms
        // delay.
        if(BrowserPrefs.isFirstLaunch()){
            loadDataAsync();
            mergeDataAsync();
            runUpdateChecks();
            updateManager.start();
        }else{
            runOnHandlerThreadDelayed(new Runnable(){
                @Override
                    public void run() {
                    loadDataAsync();
                    mergeDataAsync();
                    runUpdateChecks();
                    updateManager.start();
                    }
            },1000*5);
        }

    }

    /**
     * DataEventManager uses this to read a module's stored version before loading a file and to
     * write the new one after a load or update succeeds.
     */
    public DataVerManager getVerManager()
    {
        return verManager;
    }

    /**
     * 数据版本信息改变时进行通知
     */
    @Override
    public void onVersionChange(int module,String version,String content)
    {
        // Forwards only module and content to UpdateManager. It runs on whatever thread calls it,
        // unlike the two update callbacks below.
        updateManager.updateContent(module,content);//内容更新
    }

    @Override
    public void onUpdateNotified(final int type)
    {
        Logger.debug("DataManager","onNoUpdateNotify");
        // Hops to the handler thread so applyUpdateType walks the event list on the thread that
        // filled it; each event of this type gets onUpdateFinish.
        runOnHandlerThread(new Runnable(){
            @Override
                public void run() {
                eventManager.applyUpdateType(type);
                }
        });
    }

    @Override
    public void onUpdateDownloaded(final int type)
    {
        Logger.debug("DataManager","onUpdateNotify");
        // Starts the update on each event whose type matches. DataEventManager passes itself as
        // listener and stores the version once onUpdateComplete reports success.
        runOnHandlerThread(new Runnable(){
            @Override
                public void run() {
                eventManager.updateType(type);
                }
        });
    }
    public SearchDataProvider getSearchProvider(){
        return searchProvider;
    }

    public RecommendDataProvider getRecommendProvider() {
        return recommendProvider;
    }

    public RecommendCloudTempDataProvider getRecommendCloudProvider() {
        return recommendCloudProvider;
    }
    public QuickAccessProvider getQuickAccessProvider(){
        return quickAccessProvider;
    }
    
    public KeywordSensitiveProvider getKeywordSensitiveProvider() {
        return keywordSensitiveProvider;
    }
    
    public TipsCardDataProvider getTipsCardProvider() {
        return tipsCardProvider;
    }
    
    public NightModeProvider getNightModeProvider(){
        return nightModeProvider;
    }
    
    public WebAppIconProvider getWebAppIconProvider(){
        return webAppIconProvider;
    }
    
    public PhoneFilterProvider getPhoneFilterProvider(){
        return phoneFilterProvider;
    }

    /**
     * Loads downloaded files for events that are not ready, each only if UpdateInfoManager reports
     * a newer version than the stored one; initData runs it right after loadData.
     */
    public void mergeData(){
        Logger.debug("DataManager", "onMergre");
        eventManager.loadPending();
    }

    /**
     * Runs startup on events that are not ready; initData calls it before mergeData, so startup
     * precedes file loading for these events.
     */
    public void loadData(){
        Logger.debug("DataManager", "onLoad");
        eventManager.runPendingStartup();
    }

    /**
     * Same as mergeData but for ready events, called by startupTasks after loadDataAsync. It does
     * not itself post to another thread.
     */
    public void mergeDataAsync(){
        Logger.debug("DataManager", "onMergre");
        eventManager.loadReady();
    }

    /**
     * Runs startup on ready events; called from startupTasks on the handler thread, possibly 5
     * seconds after init.
     */
    public void loadDataAsync(){
        Logger.debug("DataManager", "onLoad");
        eventManager.runReadyStartup();
    }
}
