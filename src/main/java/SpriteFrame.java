/** 存储精灵的动画帧信息 */
final class SpriteFrame {
	/**
	 * All seven fields are package-private ints that start at zero.
	 */
	int startX;
	int startY;
	int endX;
	int endY;
	int speedX;
	int speedY;
	int timeLeft;
}
