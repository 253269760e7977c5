package kd.macc.faf.stream.pipe;

/**
 * 异常监听, 处理过程出现异常时回调
 */
public interface IExceptionListener {

	/**
	 * @param ex 异常
	 * @return 是否继续处理
	 */
	boolean onError(Throwable ex);
}
