/*
 * Holds a fixed-size array of packet blocks; every slot starts null.
 */
package app.prompt;

public class BlockList {
    public PacketBlock[] blocks;

    public BlockList(int count) {
        this.blocks = new PacketBlock[count];
    }
}
