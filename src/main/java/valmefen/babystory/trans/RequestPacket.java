/*
 * Carries one server request: the action name, a client OS label built from the Android release, a
 * creation time and an ordered argument list. TransServer.request appends the list to the query
 * string using each element's toString.
 */
package valmefen.babystory.trans;

import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * 服务器请求包
 * 
 *
 */
public class RequestPacket implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * 操作时间 
     */
    public Date date = new Date();
    /**
     * 操作的动作 
     */
    public String action;
    /**
     * 当前客户端操作系统 
     */
    public String clientOS;
    /**
     * 操作要使用的参数列表，按顺序拼接到请求URL中
     */
    public ArrayList<Object> arguments = new ArrayList<Object>();
    
    public RequestPacket() {
        this.clientOS = "Android " + Build.VERSION.RELEASE;
    }
    /**
     * 增加一个参数到arguments的最后一个元素的后面
     * @param obj - 参数的实例对象
     */
    public void addArgument(Object obj) {
        // Insertion order is the order the arguments appear in the URL; duplicates are kept.
        arguments.add(obj);
    }
    /**
     * 从arguments中取得序号为i的元素
     * @param i - 元素的序号
     * @return - arguments中序号为i的元素
     */
    public Object getArgument(int i) {
        return arguments.get(i);
    }
    /**
     * 清除arguments列表
     */
    public void clearItem() {
        arguments.clear();
    }
}
