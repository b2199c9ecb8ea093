/** 选项状态类 */
final class OptionFlags {
	/** 是否启用 */
	boolean enabled;
}
