/**
 * 任务抽象类 游戏任务的基础抽象类
 */
public abstract class Task {
	/**
	 * 任务完成检查方法
	 * 
	 * @return true表示任务已完成，false表示任务未完成
	 */
	public abstract boolean isDone();
}
