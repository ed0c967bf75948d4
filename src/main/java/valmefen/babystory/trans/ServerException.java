package valmefen.babystory.trans;

/**
 * Passed to onError by TransServer.request for any status other than 200. The message carries the
 * status code.
 */
public class ServerException extends Exception {

    /**
     * 构造函数
     * @param msg - 错误信息
     */
    public ServerException(String msg) {
        super(msg);
    }
}
