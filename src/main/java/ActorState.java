/** 角色状态类，保存角色的移动和属性信息 */
final class ActorState {
	/** 角色类型 */
	byte kind;

	/** X坐标位置 */
	int posX;

	/** Y坐标位置 */
	int posY;

	/** 移动计时器 */
	int timer;

	/** 是否激活状态 */
	boolean active;

	/** 是否可见 */
	boolean visible;
}
