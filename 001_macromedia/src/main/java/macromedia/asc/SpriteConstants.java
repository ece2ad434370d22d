/*
 * Gives sprite properties consecutive int indexes 0 through 21, 22 in all, with no gaps or
 * repeats, so each can serve as a position in one array. The fields are implicitly public static
 * final, and the interface is package-private, so only this package sees them.
 */
package macromedia.asc;

interface SpriteConstants
{
    final int kSpritePosX = 0;
	final int kSpritePosY = 1;
	final int kSpriteScaleX = 2;
	final int kSpriteScaleY = 3;
	final int kSpriteCurFrame = 4;
	final int kSpriteTotalframes = 5;
	final int kSpriteAlpha = 6;
	final int kSpriteVisible = 7;
	final int kSpriteWidth = 8;
	final int kSpriteHeight = 9;
	final int kSpriteRotate = 10;
	final int kSpriteTarget = 11;
	final int kSpriteLastFrameLoaded = 12;
	final int kSpriteName = 13;
	final int kSpriteDropTarget = 14;
	final int kSpriteURL = 15;
	final int kSpriteHighQuality = 16;
	final int kSpriteFocusRect = 17;
	final int kSpriteSoundBufferTime = 18;
	final int kSpriteQuality = 19;
	final int kSpriteMouseX = 20;
	final int kSpriteMouseY = 21;
}
