/*
 * Holds one app release record: version name and code, download link, release note and its type,
 * platform, creation time, and integer flags for forced upgrade and cache flushing. It is
 * Serializable so it can be passed or stored whole, and it does nothing beyond get and set.
 */
package cn.rongcloud.rce.lib.model;

import java.io.Serializable;

public class AppVersionInfo implements Serializable {

	/**
	 * Fixed value, so serialized copies stay readable across builds as long as the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -7416834140332756515L;
	private String version_name;
	private int version_code;
	private String download_url;
	private String release_note;
    private String release_note_type;
	private String platform;
	private String create_dt;
	/**
	 * Read through getForceUpgrade only; with no setter, nothing in this class changes it, and it
	 * keeps the int default 0 unless filled from outside the accessors.
	 */
	private int force_upgrade;
    /**
     * Its accessors keep the underscore name, unlike the camel-case accessors of the older fields.
     */
    private int force_upgrade_version_code;
    private int flush_cache;


	public int getForceUpgrade() {
		return force_upgrade;
	}

	public String getVersionName() {
		return version_name;
	}

	public void setVersionName(String versionName) {
		this.version_name = versionName;
	}

	public int getVersionCode() {
		return version_code;
	}

	public void setVersionCode(int versionCode) {
		this.version_code = versionCode;
	}

	public String getDownloadUrl() {
		return download_url;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.download_url = downloadUrl;
	}

	public String getReleaseNote() {
		return release_note;
	}

	public void setReleaseNote(String releaseNote) {
		this.release_note = releaseNote;
	}

    public String getReleaseNoteType() {
        return release_note_type;
    }

    public void setReleaseNoteType(String releaseNoteType) {
        this.release_note_type = releaseNoteType;
    }

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getCreateDt() {
		return create_dt;
	}

	public void setCreateDt(String createDt) {
		this.create_dt = createDt;
	}

    public int getForce_upgrade_version_code() {
        return force_upgrade_version_code;
    }

    public void setForce_upgrade_version_code(int force_upgrade_version_code) {
        this.force_upgrade_version_code = force_upgrade_version_code;
    }

    public int getFlush_cache() {
        return flush_cache;
    }

    public void setFlush_cache(int flush_cache) {
        this.flush_cache = flush_cache;
    }
}
