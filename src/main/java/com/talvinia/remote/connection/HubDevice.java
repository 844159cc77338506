/*
 * Holds the state of one remote device, keyed by an id fixed at construction: name, type, status,
 * three version strings, an online flag, a flag for errors while fetching box URLs, and a set of
 * HubUrls. The string setters reject null and report whether the value changed, and updateDevice
 * chains them to merge a freshly received copy into this one. setHubUrls and getHubUrls hand URLs
 * over on this object's monitor, so a reader that finds the device online blocks until some thread
 * supplies them. equals compares all seven strings ignoring case, while hashCode uses only the
 * case-folded id, which keeps the two consistent.
 */
package com.talvinia.remote.connection;

class HubDevice {
	private static final String TAG = RelayConnection.class.getSimpleName();
	private static final boolean DBG = false;
	
	/**
	 * 设备UUID
	 */
	private final String mDeviceId;

	/**
	 * 设备名称
	 */
	private String mDisplayName;
	
	/**
	 * 设备类型
	 */
	private String mDeviceType;

	/**
	 * 设备状态
	 */
	private String mStatus;

	/**
	 * 硬件的版本号
	 */
	private String mHardwareVersion;

	/**
	 * 固件的版本号
	 */
	private String mServiceVersion;

	/**
	 * 应用程序和操作系统的版本号
	 */
	private String mSystemVersion;
	
	/**
	 * 设备在线情况
	 */
	private boolean mOnline;
	
	/**
	 * 在与BOX取得连接之后获取网络比较好的URL的过程是否出现了错误
	 */
	private boolean mGetBoxUrlErr;
	
	/**
	 * Volatile so that getHubUrlsDirectly and isHubUrlsReady, which read without the lock, see a
	 * value written by setHubUrls on another thread; it is null until the first setHubUrls call.
	 */
	private volatile HubUrls mUrls;

	/**
	 * 用于标识设备是PC
	 */
	public static final int EQUIPMENT_TYPE_PC = 1;
	
	
	/**
	 * 用于标识设备是BOX
	 */
	public static final int EQUIPMENT_TYPE_BOX = 11;	

	public HubDevice(String deviceId) {
		// Only the id is set here; the other string fields stay null until their setters run, and
		// equals expects all of them to be set.
		mDeviceId = deviceId;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * 设置设备名称
	 * @param displayName 设备名称,不能为<code>NULL</code>
	 * @return 如果设备名称有更新返回true，否则返回false
	 */
	public boolean setDisplayName(String displayName) {
		if (displayName == null) {
			throw new IllegalArgumentException("displayName is null!");
		}
		// An equal value leaves the field alone and returns false, so callers can skip change
		// handling; the first non-null name returns true because the field starts null.
		if (displayName.equals(this.mDisplayName)) {
			return false;
		}
		this.mDisplayName = displayName;
		return true;
	}

	/**
	 * 获取设备名称
	 * @return 设备名称
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * 设置设备类型
	 * @param deviceType 设备类型,不能为<code>NULL</code>
	 * @return 如果设备类型有更新返回true，否则返回false
	 */
	public boolean setDeviceType(String deviceType) {
		if (deviceType == null) {
			throw new IllegalArgumentException("deviceType is null!");
		}
		if (deviceType.equals(this.mDeviceType)) {
			return false;
		}
		this.mDeviceType = deviceType;
		return true;
	}
	
	/**
	 * 获取设备类型
	 * @return 设备类型
	 */
	public String getDeviceType() {
		return mDeviceType;
	}
	
	/**
	 * 设置设备在线情况
	 * @param online 设备是否在线
	 * @return 总是返回true
	 */
	public boolean setOnline(boolean online) {
		// Only the flag changes here; threads waiting in getHubUrls are woken solely by
		// setHubUrls.
		this.mOnline = online;
		return true;
	}	
	
	/**
	 * 设备是否在线
	 * @return <code><b>true</b></code>在线，反之<code><b>false</b></code>
	 */
	public boolean isOnline() {
		return mOnline;
	}
	
	/**
	 * 设置设备状态
	 * @param status 设备状态,不能为<code>NULL</code>
	 * @return 如果设备状态有更新返回true，否则返回false
	 */
	public boolean setStatus(String status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null!");
		}
		if (status.equals(this.mStatus)) {
			return false;
		}
		this.mStatus = status;
		return true;
	}

	/**
	 * 获取设备状态
	 * @return 设备状态
	 */
	public String getStatus() {
		return mStatus;
	}

	/**
	 * 设置硬件的版本号
	 * @param hwVersion硬件的版本号,不能为<code>NULL</code>
	 * @return 如果硬件的版本号有更新返回true，否则返回false
	 */
	public boolean setHardwareVersion(String hwVersion) {
		if (hwVersion == null) {
			throw new IllegalArgumentException("hwVersion is null!");
		}
		if (hwVersion.equals(this.mHardwareVersion)) {
			return false;
		}
		this.mHardwareVersion = hwVersion;
		return true;
	}

	/**
	 * 获取硬件的版本号
	 * @return 硬件的版本号
	 */
	public String getHardwareVersion() {
		return mHardwareVersion;
	}

	/**
	 * 设置固件的版本号
	 * @param serviceVersion固件的版本号,不能为<code>NULL</code>
	 * @return 如果固件的版本号有更新返回true，否则返回false
	 */
	public boolean setServiceVersion(String serviceVersion) {
		if (serviceVersion == null) {
			throw new IllegalArgumentException("serviceVersion is null!");
		}
		if (serviceVersion.equals(this.mServiceVersion)) {
			return false;
		}
		this.mServiceVersion = serviceVersion;
		return true;
	}

	/**
	 * 获取固件的版本号
	 * @return 固件的版本号
	 */
	public String getServiceVersion() {
		return mServiceVersion;
	}

	/**
	 * 设置应用程序和操作系统的版本号 
	 * @param systemVersion应用程序和操作系统的版本号 ,不能为<code>NULL</code>
	 * @return 如果应用程序和操作系统的版本号 有更新返回true，否则返回false
	 */
	public boolean setSystemVersion(String systemVersion) {
		if (systemVersion == null) {
			throw new IllegalArgumentException("systemVersion is null!");
		}
		if (systemVersion.equals(this.mSystemVersion)) {
			return false;
		}
		this.mSystemVersion = systemVersion;
		return true;
	}

	/**
	 * 获取应用程序和操作系统的版本号 
	 * @return 应用程序和操作系统的版本号 
	 */
	public String getSystemVersion() {
		return mSystemVersion;
	}
	
	/**
	 * 设置各种URL，此方法是线程安全的
	 * @param urls 各种URL,不能为<code>NULL</code>
	 * 
	 * @return 如果urls有更新返回true，否则返回false
	 */
	public synchronized boolean setHubUrls(HubUrls urls) {
		if (urls == null) {
			throw new IllegalArgumentException("setHubUrls urls is null!");
		}
		// An equal URL set returns false without notifying; a first non-null value always differs
		// from the null start, by the equals contract.
		if (urls.equals(this.mUrls)) {
			return false;
		}
		this.mUrls = urls;
		// Wakes every thread blocked in getHubUrls; notifyAll needs the monitor, which the
		// synchronized method holds.
		notifyAll();
		return true;
	}
	
	/**
	 * 获取各种URL 对象的引用，此方法是无阻塞方式获取URL对象引用，还未被设置之前可能返回<code>NULL</code>
	 */
	public HubUrls getHubUrlsDirectly() {
		return mUrls;
	}	

	/**
	 * 获取各种URL，此方法是线程安全的，设备离线返回<code>NULL</code>
	 * 
	 * @return <br>
	 * 当成功返回各种URL<br>
	 * 当等待被中断时返回<code>NULL</code>
	 */
	public synchronized HubUrls getHubUrls() {
		// The online flag is read once on entry; after that the loop waits for URLs whatever later
		// setOnline calls do.
		if (!this.mOnline) {
			return null;
		}

		// Loops rather than waiting once because wait can return spuriously while mUrls is still
		// null.
		while (mUrls == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait with null, the same result as an offline device, so
				// callers cannot tell the two apart.
				e.printStackTrace();
				return null;
			}
		}
		return mUrls;
	}

	/**
	 * 是否已经成功设置各种URL
	 * @return 已经设置返回true,否则返回false
	 */
	public boolean isHubUrlsReady() {
		if (mUrls != null) {
			return true;
		}
		return false;
	}
	
	public boolean ismGetBoxUrlErr() {
		return mGetBoxUrlErr;
	}

	public void setmGetBoxUrlErr(boolean mGetBoxUrlErr) {
		this.mGetBoxUrlErr = mGetBoxUrlErr;
	}

	/**
	 * 根据另一个HubDevice更新设备信息
	 * @param newDevice
	 * @return 如果有更新则返回true，否则返回false
	 */
	public boolean updateDevice(HubDevice newDevice) {
		// Uses |= rather than || so every setter runs even after one reports a change; a new name
		// with an unchanged status still copies the three versions. A null field in newDevice
		// makes its setter throw, leaving the fields before it already updated. URLs, online state
		// and the error flag are not copied.
		boolean isUpdate = false;
		isUpdate |= this.setDisplayName(newDevice.getDisplayName());
		isUpdate |= this.setDeviceType(newDevice.getDeviceType());
		isUpdate |= this.setStatus(newDevice.getStatus());
		isUpdate |= this.setHardwareVersion(newDevice.getHardwareVersion());
		isUpdate |= this.setServiceVersion(newDevice.getServiceVersion());
		isUpdate |= this.setSystemVersion(newDevice.getSystemVersion());
		return isUpdate;
	}

	/**
	 * 判断2个HubDevice是否相等
	 * 所有的属性完全相等则返回true，否则返回false
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof HubDevice) {
			HubDevice o = (HubDevice) obj;
			// Matching is case-insensitive, so ids "Ab" and "aB" with the same other fields
			// compare equal; the online flag, error flag and URLs play no part.
			if (this.mDeviceId.equalsIgnoreCase(o.getDeviceId())
					&& this.mDisplayName.equalsIgnoreCase(o.getDisplayName())
					&& this.mDeviceType.equalsIgnoreCase(o.getDeviceType())
					&& this.mStatus.equalsIgnoreCase(o.getStatus())
					&& this.mHardwareVersion.equalsIgnoreCase(o.getHardwareVersion())
					&& this.mServiceVersion.equalsIgnoreCase(o.getServiceVersion())
					&& this.mSystemVersion.equalsIgnoreCase(o.getSystemVersion())
					) {
				return true;
			}
			return false;
		}
		return false;
	}

	
	@Override
	public int hashCode() {
		// Only the id feeds the hash, so equal devices, which share an id ignoring case, hash
		// alike even when other fields differ.
		char[] chs = this.mDeviceId.toCharArray();
		if(chs == null) {
			return 0;
		}
	
		int h = 0;
		for (int i = 0, len = chs.length; i < len; i++) {
			// Same as h = h * 32 + ch, wrapping silently on overflow. For "ab": 0 * 32 + 97 = 97,
			// then 97 * 32 + 98 = 3202. Each ch is case-folded as equalsIgnoreCase does, so ids
			// that differ only in case hash alike.
			h += h * 31 + Character.toLowerCase(Character.toUpperCase(chs[i]));
		}
		return h;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Uid = ").append(mDeviceId).
		append(", DisplayName = ").append(mDisplayName).
		append(", DeviceType = ").append(mDeviceType).
		append(", Status = ").append(mStatus).
		append(", HardwareVersion = ").append(mHardwareVersion).
		append(", ServiceVersion = ").append(mServiceVersion).
		append(", SystemVersion =  ").append(this.mSystemVersion);
		return sb.toString();
	}

}
