// Stand-in for PictureSelector 2.x's PictureParameterStyle (com.luck.picture.lib): the picker's look. The system's
// picker has its own, so these are only kept.
package com.luck.picture.lib.style;

public class PictureParameterStyle {
    public boolean isChangeStatusBarFontColor;
    public boolean isOpenCompletedNumStyle;
    public boolean isOpenCheckNumStyle;
    public boolean pictureExternalPreviewGonePreviewDelete;
    public int pictureStatusBarColor;
    public int pictureTitleBarBackgroundColor;
    public int pictureContainerBackgroundColor;
    public int pictureTitleUpResId;
    public int pictureTitleDownResId;
    public int pictureFolderCheckedDotStyle;
    public int pictureLeftBackIcon;
    public int pictureTitleTextColor;
    public int pictureCancelTextColor;
    public int pictureRightDefaultTextColor;
    public int pictureRightSelectedTextColor;
    public int pictureUnCompleteBackgroundStyle;
    public int pictureCompleteBackgroundStyle;
    public int pictureCheckedStyle;
    public int pictureWeChatTitleBackgroundStyle;
    public int pictureWeChatChooseStyle;
    public int pictureWeChatLeftBackStyle;
    public int pictureBottomBgColor;
    public int pictureCheckNumBgStyle;
    public int pictureUnPreviewTextColor;
    public int pictureUnCompleteTextColor;
    public int picturePreviewBottomBgColor;
    public int pictureExternalPreviewDeleteStyle;
    public int pictureOriginalControlStyle;
    public int pictureOriginalFontColor;
    public int pictureNavBarColor;
    public int pictureCompleteTextColor;
    public int picturePreviewTextColor;
}
