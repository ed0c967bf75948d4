package valmefen.babystory.activity;

/**
 * AutoImageView下载完图片后的回调
 */
public interface OnImageDownloadedListener {

	/**
	 * @param url - 图片地址
	 * @param cacheFilePath - 缓存文件路径
	 * @param showedImage - 下载的图片是否已显示在发起下载的控件上
	 */
	public void OnImageDownloaded(String url, String cacheFilePath, boolean showedImage);

}
