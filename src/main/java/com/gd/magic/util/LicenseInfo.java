package com.gd.magic.util;

import com.gd.magic.ViewObject;

public class LicenseInfo implements ViewObject {
	// 软件系统硬件ID
	private String hostId;

	// 注册终端数量-默认数量
	private int cardNum = 100 * 100;

	// 注册子机构数量-默认数量
	private int orgNum = 1000;
	
	//是否注册码，如果false则使用默认值
	private boolean hasLicense = false;
	
	/**
	 * 构造方法
	 * @param hostId
	 * @param cardNum
	 * @param orgNum
	 */
	public LicenseInfo(String hostId, int cardNum, int orgNum) {
		// Counts of zero or below keep the defaults of 10000 terminals and 1000 organisations.
		// hasLicense is set when either given count is positive.
		super();
		this.hostId = hostId;
		if (cardNum > 0)
			this.cardNum = cardNum;
		if (orgNum > 0)
			this.orgNum = orgNum;
		if (cardNum > 0 || orgNum >0){
			this.hasLicense = true;
		}
	}

	/**
	 * 硬件标识取得
	 * 
	 * @return 硬件标识
	 */
	public String getHostId() {
		return hostId;
	}

	/**
	 * 注册终端数量取得
	 * 
	 * @return 注册终端数量
	 */
	public int getCardNum() {
		return cardNum;
	}

	/**
	 * 注册子机构数量取得
	 * 
	 * @return 注册子机构数量
	 */
	public int getOrgNum() {
		return orgNum;
	}
	/**
	 * 是否注册码
	 * @return true：有注册码 false ：没有注册码
	 */
	public boolean isHasLicense() {
		return hasLicense;
	}
}
