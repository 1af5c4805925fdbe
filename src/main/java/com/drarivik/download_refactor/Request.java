/*
 * Collects the settings of one download through chained setters: source URI, destination path,
 * referer, MIME type, network and visibility flags, and extra HTTP headers. toContentValues then
 * flattens them into the columns of a download row. Every field except the URI and the destination
 * starts with a default, and toContentValues throws until a destination is set. The object also
 * travels through Parcels, where writeToParcel and CREATOR move the same fields in one fixed order
 * and carry the headers as ParcelablePair entries.
 */
package com.drarivik.download_refactor;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Request定义的格式化下载信息。字段有默认值。
 * Request使用除了远程URI地址和存储路径地址以外的其他默认值。
 */
public class Request implements Parcelable {

    /**
     * Must be set through setDestinationPath or setDestinationDirectory before toContentValues,
     * which otherwise throws IllegalStateException.
     */
    private String destinationPath;

    /**
     * URI 是强制传输的，在 {@link Request#Request(Uri)} 传输
     */

    private Uri uri;

    private String referer;
    private String mimeType;
    /**
     * Copied as is into allowed_network_types; setAllowedNetworkTypes replaces the whole value
     * rather than adding bits.
     */
    private int allowedNetworkTypes = 6;
    private boolean allowRoaming = true;
    private boolean allowMetered = true;
    private boolean visibleInDownloadsUi = true;
    /**
     * When false, toContentValues adds control and status columns to the row.
     */
    private boolean controllable = true;
    /**
     * Only markForScan sets this, and no method here clears it.
     */
    private boolean needsScan = false;
    private int visibility = 0;
    private int taskType = 0;

    /**
     * Kept in insertion order: the first header added becomes http_header_0, the second
     * http_header_1.
     */
    private List<ParcelablePair> headers = new ArrayList<ParcelablePair>();

    /**
     * 
     * Request的分析器
     * 
     */
    public static final Creator<Request> CREATOR = new Creator<Request>() {
        // Reads the fields in exactly the order writeToParcel writes them, so changing one side
        // alone shifts every later value. A boolean is true only when its int is 1.
        public Request createFromParcel(Parcel source) {
        	// Built through the package constructor, which skips the scheme check; the URI is
        	// replaced from the parcel on the next line.
        	Request r = new Request("");
        	r.setUri(source.readString());
        	r.setDestinationPath(source.readString());
        	r.referer = source.readString();
            r.mimeType = source.readString();
            r.allowedNetworkTypes = source.readInt();
            r.allowRoaming = source.readInt() == 1;
            r.allowMetered = source.readInt() == 1;
            r.visibleInDownloadsUi = source.readInt() == 1;
            r.controllable = source.readInt() == 1;
            r.needsScan = source.readInt() == 1;
            r.visibility = source.readInt();
            r.taskType = source.readInt();
            // Appends into the list the field initializer already created.
            source.readTypedList(r.headers, ParcelablePair.CREATOR);
            return r;
        }

        public Request[] newArray(int size) {
            return new Request[Math.max(size, 0)];
        }
        
    };
    
    /**
     * @param uri URL 作为 Request 数据源
     * @throws NullPointerException 如果URI为null
     * @throws IllegalArgumentException 如果URI 的 Scheme 不是 'http' 或 'https'
     */
    public Request(Uri uri) {
        if (uri == null) {
            throw new NullPointerException();
        }
        String scheme = uri.getScheme();
        // The comparison is case-sensitive, so only the exact lowercase schemes http and https
        // pass.
        if (scheme == null || (!scheme.equals("http") && !scheme.equals("https"))) {
            throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
        }
        this.uri = uri;
    }
    
    /**
     * 
     * 由uri字符串创建的构造函数
     * 
     * @param uriString uri地址，用来当作下载源
     */
    Request(String uriString) {
        // Checks no scheme, so this constructor takes any string that Uri.parse accepts.
        setUri(uriString);
    }

    /**
     * 
     * 放置头数据，仅仅在创建{@link ContentValues}时调用
     * 
     * @param values 共享数据内容
     */
    private void putHeaders(ContentValues values) {
        // Numbers columns from zero in list order. For example, headers Accept then Range give
        // http_header_0 as "Accept: ..." and http_header_1 as "Range: ...".
        int i = 0;
        for (ParcelablePair header : headers) {
            String headerString = header.first + ": " + header.second;
            values.put("http_header_" + i, headerString);
            i++;
        }
    }

    /**
     * 
     * 放置不为null的值
     * 
     * @param values 数据值
     * @param tag 数据名
     * @param data 要放置的数据
     */
    private void putIfNotNull(ContentValues values, String tag, Object data) {
        if (data != null) {
            // Stores the toString form as text; a null value leaves the column out of the row
            // entirely.
            values.put(tag, data.toString());
        }
    }

    /**
     * 
     * 设置下载路径
     * 
     * @param parent 目录
     * @param sub 子目录
     */
    private void setDestination(File parent, String sub) {
        if (sub == null) {
            throw new NullPointerException("subPath cannot be null");
        }
        // Builds a file URI for parent, appends sub to it and keeps only the path part as the
        // destination.
        Uri uri = Uri.withAppendedPath(Uri.fromFile(parent), sub);
        destinationPath = uri.getPath();
    }
    
    /**
     * 
     * 从传递内容中创建一个 {@link ContentValues}
     * 
     * @return 默认的键值对
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        assert uri != null;
        values.put("uri", uri.toString());
        // A Request with no path fails here instead of producing a row without a file column.
        if(destinationPath == null){
            throw new IllegalStateException("Why mDestinationUri == null ?");
        }
        values.put("file", destinationPath);
        // The flag is inverted here: needsScan true writes 0 and false writes 2.
        values.put("scanned", needsScan ? 0 : 2);
        // 添加更多的头，引用，和内容类型。
        if (!headers.isEmpty()) {
            putHeaders(values);
        }
        putIfNotNull(values, "referer", referer);
        putIfNotNull(values, "mimetype", mimeType);
        
        values.put("visibility", visibility);

        values.put("allowed_network_types", allowedNetworkTypes);
        values.put("allow_roaming", allowRoaming);
        values.put("allow_metered", allowMetered);
        values.put("is_visible_in_downloads_ui", visibleInDownloadsUi);
        values.put("task_type", taskType);
        // A non-controllable request also gets control 1 and status 194; a controllable one leaves
        // both columns out.
        if (!controllable) {
            values.put("control", 1);
            values.put("status", 194);
        }
        return values;
    }
    

    /**
     * 
     * 设置可见性
     * 
     * @param visibility 可见性
     * 
     * @return 这个查询对象
     */
    public Request setVisibility(int visibility) {
        this.visibility = visibility;
        return this;
    }

    /**
     * 将下载项指向不同的远程位置。
     * 
     * @param uri 新的下载项地址
     * @return 这个下载项
     */
    public Request setUri(String uri) {
        // Replaces the URI with no scheme check, unlike the Uri constructor.
        this.uri = Uri.parse(uri);
        return this;
    }

    /**
     * 
     * 设置本地存储目标目录。
     * 
     * <p>
     * 这里先创建对应目录，再在目录中设置指向的文件。
     * </p>
     *
     * @param directoryName 存储下载文件的目录名字
     * @param subPath 特别的文件名字
     * @return 这个下载项
     */
    public Request setDestinationDirectory(String directoryName , String subPath){
        File parent = new File(directoryName);
        if (parent == null) {
            throw new IllegalStateException("Failed to open " + directoryName + "as File");
        }
        // An existing directory is reused. An existing non-directory path throws
        // IllegalStateException, and so does a failed mkdirs, which also creates any missing
        // parent folders.
        if (parent.exists()) {
            if (!parent.isDirectory()) {
                throw new IllegalStateException(parent.getAbsolutePath() + " already exists and is not a directory");
            }
        } else {
            if (!parent.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + parent.getAbsolutePath());
            }
        }
        
        setDestination(parent, subPath);
        return this;
    }

    /**
     * @param controllable 是否可控
     * @return Request对象
     */
    public Request setControllable(boolean controllable) {
        this.controllable = controllable;
        return this;
    }

    /**
     * 设置下载需要的网络类型，用位操作表示。
     * @param flags 网络类型值
     * @return 这个下载对象
     */
    public Request setAllowedNetworkTypes(int flags) {
        allowedNetworkTypes = flags;
        return this;
    }

    /**
     * 
     * 设置存储全路径
     * 
     * @param path 文件路径
     * @return 本身
     */
    public Request setDestinationPath(String path){
        // Takes the path as given, without the directory checks or creation of
        // setDestinationDirectory.
        destinationPath = path;
        
        return this;
    }

    /**
     * 添加HTTP 头 到 Request中。 空值会被存为空字符串。
     * 
     * @param header 头的名字，不能包括 ':'.
     * @param value 值, 可以是 null.
     */
    public Request addHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("header cannot be null");
        }
        // Colons are rejected because putHeaders joins name and value with ": ", so a colon in the
        // name would blur where the value begins.
        if (header.contains(":")) {
            throw new IllegalArgumentException("header may not contain ':'");
        }
        // A null value becomes an empty string, so the stored column reads "Name: ".
        if (value == null) {
            value = "";
        }
        headers.add(ParcelablePair.create(header, value));
        
        return this;
    }
    

    /**
     * Guesses the MIME type from the URL's extension when none was set.
     */
    public Request applyDefaults() {
        if (mimeType == null && uri != null) {
            // Only fills a missing MIME type, so an explicit setMimeType wins. The type comes from
            // the URL's file extension, and an extension the map does not know leaves mimeType
            // null.
            mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    android.webkit.MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }
        return this;
    }

    /**
     * Where the request comes from: 0 a page download, 1 the gallery.
     */
    public Request setTaskType(int taskType) {
        this.taskType = taskType;
        return this;
    }

    /**
     * 标记下载完成后的文件需要扫描。 
     */
    public void markForScan() {
        needsScan = true;
    }

    /**
     * 设置引用
     * 
     * @param referer 引用值
     */
    public void setReferer(String referer) {
        this.referer = referer;
    }

    /**
     * 设置存储文件的 MIME 类型。
     * @param mimeType 应用的 mime type 类型
     * @return 请求对象
     */
    public Request setMimeType(String mimeType) {
        this.mimeType = mimeType;
        
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
    	// Writes the fields in the order CREATOR.createFromParcel reads them, and uri must be
    	// non-null here.
    	dest.writeString(uri.toString());
    	dest.writeString(destinationPath);
        dest.writeString(referer);
        dest.writeString(mimeType);
        dest.writeInt(allowedNetworkTypes);
        dest.writeInt(allowRoaming ? 1 : 0);
        dest.writeInt(allowMetered ? 1 : 0);
        dest.writeInt(visibleInDownloadsUi ? 1 : 0);
        dest.writeInt(controllable ? 1 : 0);
        dest.writeInt(needsScan ? 1 : 0);
        dest.writeInt(visibility);
        dest.writeInt(taskType);
        dest.writeTypedList(headers);
    }

    //internal class used for parceling strings
    static class ParcelablePair extends Pair<String, String> implements Parcelable {
        public static final Parcelable.Creator<ParcelablePair> CREATOR = new Creator<ParcelablePair>() {
			@Override
			public ParcelablePair createFromParcel(Parcel source) {
				// Reads first and then second, the order writeToParcel below writes them.
				String a = source.readString();
				String b = source.readString();
				return new ParcelablePair(a, b);
			}
			
			public ParcelablePair[] newArray(int size){
				return new ParcelablePair[size];
			}
        	
        };

		public ParcelablePair(String first, String second) {
			super(first, second);
		}
		
		public static ParcelablePair create(String a,String b){
			return new ParcelablePair(a,b);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(first);
			dest.writeString(second);
		}
    }
    
}
