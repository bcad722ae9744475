package cn.com.garrovel.demo;

/**
 * One entry of the home menu: its title and icon.
 */
public class MenuEntity {
    private String mTitle;
    private int mIconId;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }
}
