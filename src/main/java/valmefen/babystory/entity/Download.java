package valmefen.babystory.entity;

/**
 * 下载任务
 */
public class Download {
	public String url;
	public String saveAs;
	public String title;
	/** 0:等待 1:下载中 2:完成 3:停止 */
	public int status;
	public int totalBytes;
	public int downloadBytes;
}
