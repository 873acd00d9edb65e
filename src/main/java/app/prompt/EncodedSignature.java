package app.prompt;

/** The encoded signature record: its header and its blocks of points. */
public class EncodedSignature {
    public ImageHeader header;
    public BlockList blocks;

    public EncodedSignature(ImageHeader header, BlockList blocks) {
        this.header = header;
        this.blocks = blocks;
    }
}
