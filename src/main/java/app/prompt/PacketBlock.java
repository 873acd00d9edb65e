/*
 * Pairs one block's header with its point data; both start null.
 */
package app.prompt;

public class PacketBlock {
    public FileHeader header;
    public PointData data;
}
