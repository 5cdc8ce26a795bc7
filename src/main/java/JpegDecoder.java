/*
 * Decodes a baseline JPEG, buffered whole from a stream, into a MIDP Image. decode runs
 * parseMarkers, which walks marker segments in stream order, filling quantization and Huffman
 * tables and per-component sampling factors, and allocating one padded byte plane per component at
 * the frame header. Each scan is entropy-decoded block by block: coefficients are dequantized,
 * taken out of zigzag order, turned into pixels by inverseDct in the shared block array and copied
 * by storeBlock into a plane, stretched where a component is subsampled. At the end-of-image
 * marker toImage draws the planes; stopping earlier makes decode return null. Tables must precede
 * the scans using them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class JpegDecoder {
    /**
     * Image size from the frame header; both must be non-zero, and toImage draws only this area of
     * the padded planes.
     */
    public int width;
    public int height;
    /**
     * Size rounded up to whole MCUs, which is each plane's size in samples; for example width 100
     * with a 16-pixel MCU gives 112, and the row stride in every plane is paddedWidth.
     */
    public int paddedWidth;
    public int paddedHeight;
    public int componentCount;
    /**
     * Four tables selected by the low nibble of each table's header byte; entries stay in the
     * order read, so entry k scales the k-th coefficient in zigzag order.
     */
    public int[][] quantTables;
    /**
     * Indexed by the component id from the frame header (0 to 5), not by position; y takes the
     * high nibble of the sampling byte and acts as the horizontal factor, x the low nibble as the
     * vertical factor, and z the quantization table index.
     */
    public Point3[] components;
    /**
     * Indexed by table id; readHuffmanTables fills only ids 0 and 1, while the remaining two stay
     * as created by parseMarkers.
     */
    public HuffmanTable[] dcTables;
    public HuffmanTable[] acTables;
    /**
     * Largest sampling factors over the frame's components; an MCU spans 8 times each of them in
     * pixels. They start at 0 and only grow.
     */
    public int maxHorizontalSampling;
    public int maxVerticalSampling;
    /**
     * Count of MCUs across and down the image, rounded up so partial MCUs at the right and bottom
     * edges are included.
     */
    public int mcuColumns;
    public int mcuRows;
    /**
     * One plane per frame component, slot 0 to componentCount-1. readScan writes a component's
     * blocks into the slot matching its position in the scan, and toImage reads slot 0 as luma or
     * grey and slots 1 and 2 as Cb and Cr.
     */
    public byte[][] componentData;
    /**
     * Maps the k-th coefficient in stream order to its row-major place in the 8x8 block; for
     * instance entry 2 is 8, meaning row 1, column 0.
     */
    public int[] zigzagOrder = new int[] {
            0, 1, 8, 16, 9, 2, 3, 10,
            17, 24, 32, 25, 18, 11, 4, 5,
            12, 19, 26, 33, 40, 48, 41, 34,
            27, 20, 13, 6, 7, 14, 21, 28,
            35, 42, 49, 56, 57, 50, 43, 36,
            29, 22, 15, 23, 30, 37, 44, 51,
            58, 59, 52, 45, 38, 31, 39, 46,
            53, 60, 61, 54, 47, 55, 62, 63
    };
    /**
     * Given a picture only by toImage, so it stays null unless the end-of-image marker is reached.
     */
    public Image image;
    /**
     * When true, toImage draws plane 0 in grey even for a three-component frame; the constructor
     * sets it false.
     */
    public boolean noColorConversion;
    public int dataLength;
    /**
     * Read cursor into data, from 0 to dataLength. readByte and readShort advance it, skipBytes
     * moves it either way within bounds, and readScan steps it back over bytes it buffered but did
     * not use.
     */
    public int position;
    public byte[] data;
    /**
     * Output of inverseDct: 64 pixel values from 0 to 255 in row-major order, overwritten for each
     * block before storeBlock copies them out.
     */
    public int[] block;
    /**
     * Reads the whole stream up front, so decoding can later step backwards in it; the stream is
     * not closed here. An IOException is rethrown as a RuntimeException carrying its text.
     */
    public JpegDecoder(InputStream stream) {
        
        this.quantTables = new int[4][64];
        this.components = new Point3[6];
        this.dcTables = new HuffmanTable[4];
        this.acTables = new HuffmanTable[4];
        this.componentData = new byte[5][];
        this.noColorConversion = false;
        this.block = new int[64];
        // The input length is unknown, so bytes are gathered in 1024-byte chunks; the first chunk
        // that comes back short marks the end.
        int maxSize = 1024;
        // Starts with 64 one-byte placeholder slots; each is replaced by a full chunk when
        // reached, and the slot array doubles whenever it fills.
        byte[][] dataChunks = new byte[64][1];
        int chunkIndex = 0;
        int totalLength = 0;
        int filled = 0;

        while (true) {
           
            dataChunks[chunkIndex] = new byte[maxSize];
            // a read may give fewer bytes than asked for before the end: fill the chunk
            filled = 0;
            int n;
            try {
                // Stops when the chunk is full or a read returns 0 or -1; either of the latter
                // ends the input.
                while (filled < maxSize && (n = stream.read(dataChunks[chunkIndex], filled, maxSize - filled)) > 0) {
                    filled += n;
                }
            } catch (IOException ex) {
                // a failed read is not the end of the data: decode nothing
                throw new RuntimeException(ex.toString());
            }
            totalLength += filled;
            // For a 2500-byte stream chunks 0 and 1 fill, chunk 2 gets 452 bytes and the loop ends
            // with chunkIndex 2 and totalLength 2500.
            if (filled != maxSize) {
                break;
            }
            chunkIndex++;
            if (chunkIndex == dataChunks.length) {
                byte[][] moreChunks = new byte[chunkIndex * 2][];
                System.arraycopy(dataChunks, 0, moreChunks, 0, chunkIndex);
                dataChunks = moreChunks;
            }
        }

        data = new byte[totalLength];
        position = 0;

        // Chunks before chunkIndex are full; the last contributes only filled bytes, which is 0
        // when the length is an exact multiple of 1024, as with 2048 bytes leaving chunk 2 empty.
        for (int i = 0; i <= chunkIndex; i++) {
            int chunkLength = (i == chunkIndex) ? filled : maxSize;
            System.arraycopy(dataChunks[i], 0, data, position, chunkLength);
            position += chunkLength;
        }

        this.dataLength = position;
        this.position = 0;
    }
    
     /**
      * Returns the image or null. position is not rewound, so calling again on the same instance
      * continues from where the last parse stopped.
      */
     public final Image decode() {
    
        image = null;
        parseMarkers();
        return image;
    }
    
/**
 * Reads marker segments in order and hands each to its reader; every reader consumes its own
 * length field, and a false result abandons the parse with no image.
 */
private void parseMarkers() {
        
        // Fresh objects on every call, so Huffman codes and component settings from an earlier
        // parse are not carried over.
        for(int i = 0;i < 6; i++){
            components[i] = new Point3();
        }
        for(int i = 0;i < 4;i++){
            dcTables[i] = new HuffmanTable();
            acTables[i] = new HuffmanTable();
        }
        int marker = 0;
        // 65496 is 0xFFD8, the JPEG start-of-image marker; any other first two bytes end the
        // parse.
        if(readShort() != 65496){
            return;
        }
        while(true){
            // Past the end readByte returns 0, so marker is not 255 and the loop ends; a truncated
            // stream stops here with no image.
            marker = readByte();
            int c = readByte();
            if(marker != 255)return;
            // Extra 0xFF fill bytes before a marker code are skipped.
            while(c == 255){
                c = readByte();
            }

            switch(c){
                // 0xC4, Huffman table definitions.
                case 196: 
                    if(!readHuffmanTables()){
                        return;
                    }
                    break;
                // 0xDD, restart interval.
                case 221: 
                    if(!readRestartInterval()){
                        return;
                    }
                    break;
                // 0xDB, quantization tables.
                case 219: 
                    if(!readQuantTables()){
                        return;
                    }
                    break;
                // 0xC0, the baseline frame header; it must come before the scan so the planes
                // exist.
                case 192: 
                    if(!readFrameHeader()){
                        return;
                    }
                    break;
                
                // 0xD9, end of image: the planes are converted to the result image.
                case 217: 
                    toImage();
                    return;

                // 0xDA, start of scan; readScan also consumes the entropy-coded data and leaves
                // position on the marker that follows it.
                case 218: 
                    if(!readScan()){
                        return;
                    }
                    break;

                // Codes with no length field, 0x01 and restart markers 0xD0 to 0xD7, so nothing is
                // skipped.
                case 1: 
                case 208: 
                case 209: 
                case 210: 
                case 211: 
                case 212: 
                case 213: 
                case 214: 
                case 215: 
                    break;

                // The other codes from 0xC1 to 0xCF, which include the non-baseline frame types,
                // end the parse with no image.
                case 193: 
                case 194: 
                case 195: 
                case 197: 
                case 198: 
                case 199: 
                case 200: 
                case 201: 
                case 202: 
                case 203: 
                case 204: 
                case 205: 
                case 206: 
                case 207: 
                    return;
                default: 
                    // Any other segment, such as application data or a comment, is skipped by its
                    // length, which counts its own two bytes.
                    skipBytes(readShort()-2);
            }

        }

    }

 /**
  * Reads one or more tables from a single segment. Each table is a header byte and 64 entries; the
  * segment length must be used up exactly, so for one table length 67 gives 65, less 1 and 64,
  * reaching 0.
  */
 private boolean readQuantTables() {
        int remaining = readShort() - 2;
        while (remaining > 0) {
            int c = readByte();
            --remaining;
            int n = c & 15;
            int p = c >> 4;
            // Only 8-bit entries (precision nibble 0) and ids 0 to 3 are accepted.
            if (p != 0 || n >= 4) return false;
            for (int i = 0; i < 64; ++i) {
                quantTables[n][i] = readByte();
            }
            remaining -= 64;
        }
        return remaining == 0;
    }

    /**
     * Takes sample precision, height, width and each component's id, sampling byte and table
     * index, then derives MCU counts and allocates the planes. A bad value returns false before
     * any plane is allocated.
     */
    private boolean readFrameHeader(){
        readShort();
        // Only 8-bit samples are decoded.
        if(readByte() != 8){
            return false;
        }
        height = readShort();
        width = readShort();
        if(height == 0 || width == 0){
            return false;
        }
        componentCount = readByte();
        // Limited by the five plane slots in componentData.
        if(componentCount < 1 || componentCount > componentData.length){
            return false;
        }
        for(int i = 0;i < componentCount; i++){
            int c = readByte();
            // Ids index components directly, so they must fit its six slots.
            if(c > 5){
                return false;
            }
            int b = readByte();
            int v = readByte();
            if(v >= quantTables.length){
                return false;
            }
            components[c].y = b>>4;
            components[c].x = b & 15;
            components[c].z = v;
            // A zero factor would make storeBlock divide by zero and the MCU size zero.
            if(components[c].y == 0 || components[c].x == 0){
                return false;
            }
            if(maxHorizontalSampling < components[c].y){
                maxHorizontalSampling = components[c].y;
            }
            if(maxVerticalSampling < components[c].x){
                maxVerticalSampling = components[c].x;
            }
        }
        // Ceiling division: width 100 and height 75 with maximum factors 2 and 2 give 16-pixel
        // MCUs, 7 columns and 5 rows, so the planes are 112 by 80.
        mcuColumns = (width + (maxHorizontalSampling * 8) - 1) / (maxHorizontalSampling * 8);
        mcuRows = (height + (maxVerticalSampling * 8) - 1) / (maxVerticalSampling * 8);
        paddedWidth = mcuColumns * maxHorizontalSampling * 8;
        paddedHeight = mcuRows * maxVerticalSampling * 8;
        // Computed in long because width and height can each reach 65535, whose padded product
        // overflows int; such sizes are refused.
        long planeSize = (long) paddedWidth * paddedHeight;
        if(planeSize > Integer.MAX_VALUE){
            return false;
        }
        // Allocation failure reports false; OutOfMemoryError needs its own catch because it is an
        // Error, not an Exception.
        try{
            for(int i = 0;i < componentCount; i++){
                componentData[i] = new byte[(int) planeSize];
            }
        }catch(Exception ex){
            return false;
        }catch(OutOfMemoryError er){
            return false;
        }

        return true;
    }

    /**
     * The interval value is read and discarded; readScan instead reacts to restart markers
     * wherever they appear in the entropy data.
     */
    private boolean readRestartInterval() {
        if (readShort() != 4) return false;
        readShort();
        return true;
    }


    /**
     * Reads one or more tables from a segment, appending each code to the selected table with
     * addCode.
     */
    private boolean readHuffmanTables(){
        HuffmanTable t;
        int[] counters = new int[16];
        int remaining = readShort() - 2;
        while(remaining > 0){
            int c = readByte();
            remaining -= 1;
            int n = c & 15;
            // Bit 4 of the header byte picks the AC table set; bits 5 to 7 are ignored.
            int ac = c >> 4 &1;
            if(n >= 2){
                return false;
            }
            if(ac == 0){
                t = dcTables[n];
            }else{
                t = acTables[n];
            }
            // Sixteen counts follow: count i is the number of codes of length i+1. With counts 0,
            // 1, 5 the first symbol gets a 2-bit code and the next five 3-bit codes.
            for(int i = 0;i < 16; i++){
                counters[i] = readByte();
            }
            remaining -= 16;
            for(int i = 0;i < 16; i++){
                for(int j = 0;j < counters[i]; j++){
                    c = readByte();
                    remaining = remaining - 1;
                    t.addCode(i+1, c);
                }
            }
        }
        return true;
    }
    /**
     * Parses the scan header, then decodes MCUs straight from the data until a marker other than a
     * restart marker, rewinding position to it and returning true. Each block's coefficients are
     * Huffman-decoded through the mesh cursor, dequantized, inverse-transformed and stored.
     * Returns false on a bad header or when the buffer runs dry during a symbol.
     */
    private boolean readScan(){
        int[] componentOrder = new int[4];
        int[] dcTableIds = new int[4];
        int[] acTableIds = new int[4];
        int[] blockCounters = new int[4];
        readShort();
        int scanComponentCount = readByte();
        // At most four components per scan, and no more than the frame declared.
        if(scanComponentCount < 1 || scanComponentCount > 4 || scanComponentCount > componentCount){
            return false;
        }
        for(int i = 0;i < scanComponentCount;i++){
            int c = readByte();
            if(c > 5){
                return false;
            }
            componentOrder[i] = c;
            c = readByte();
            // High nibble selects the DC table, low nibble the AC table.
            dcTableIds[i] = c >> 4;
            acTableIds[i] = c & 15;
            if(dcTableIds[i] >= dcTables.length || acTableIds[i] >= acTables.length){
                return false;
            }
        }
        // The last three header bytes, spectral selection and successive approximation, play no
        // part in this decoding.
        skipBytes(3);
        int v = 0;
        // Coefficients in stream order; a zero run can carry the index past 63 before the overrun
        // check, with writes reaching index 78 at most, within the 100 slots.
        int[] zigzagCoef = new int[100];
        // Running DC value per scan slot; each block's DC difference is added to it.
        int[] dcPredictors = new int[4];

        int[] coef = new int[64];
        // Raw entropy bytes as ints. Refills happen only when 30 or fewer remain, adding up to
        // 100, so at most 130 of the 140 slots are in use.
        int[] buf = new int[140];
        // Unread bytes run from buf[bufferStart] for bufferLength entries; bitsLeft counts the
        // bits of buf[bufferStart] already used, 0 to 7.
        int bufferLength = 0;
        int bitsLeft = 0;
        int bufferStart = 0;
        // Set once the last data byte has been buffered, after which no refill is attempted.
        boolean foundEnd = false;

        // Carries the read cursor into HuffmanTable.decode and back: count holds bufferStart,
        // offset the bit offset, length the bytes left.
        Mesh mesh = new Mesh();
        HuffmanTable dcTable, acTable;
        for(int i = 0;i < 4; i++){
            blockCounters[i] = 0;
            dcPredictors[i] = 0;
        }

        mesh.values = buf;
        scanLoop:
        while(true){
            // Each pass of the outer loop is one MCU: for each scan component in order, its
            // horizontal times vertical factor blocks.
            for(int i = 0;i < scanComponentCount; i++){
                dcTable = dcTables[dcTableIds[i]];
                acTable = acTables[acTableIds[i]];
                int c = componentOrder[i];
                for(int j = 0;j < components[c].y*components[c].x; j++){
                    int coefIndex = 0;
                    // Decodes one block symbol by symbol; coefIndex is the next zigzag position to
                    // fill, and each of positions 0 to 63 is written for every block, so the array
                    // needs no clearing.
                    while(true){
                        boolean foundNextMarker = false;
                        // 64 means the block is complete; anything larger means zero runs overran
                        // it, and control drops to the marker search.
                        if(coefIndex >= 64){
                            if(coefIndex == 64){
                                // Each coefficient is scaled by the matching table entry, still in
                                // stream order, then placed at its row-major position.
                                int[] quant = quantTables[components[c].z];
                                for(int k = 0;k < 64; k++){
                                    zigzagCoef[k] *= quant[k];
                                    coef[zigzagOrder[k]] = zigzagCoef[k];
                                }
                                inverseDct(coef);
                                // blockCounters[i] counts this component's blocks so far, letting
                                // storeBlock find the MCU and the position within it; sampling
                                // comes from component id c and the plane from slot i.
                                storeBlock(c, blockCounters[i], block, componentData[i]);
                                blockCounters[i]++;
                                break;
                            }
                            // coefficients ran past the end of the block: look for the next marker
                        }else{
                            // Refill: the unread bytes move to the front and up to 100 more are
                            // appended. For example 20 bytes left at index 110 move to 0 to 19 and
                            // new bytes fill 20 to 119, giving bufferLength 120.
                            if(bufferLength <= 30 && !foundEnd){
                                for(int k = 0;k < bufferLength; k++){
                                    buf[k] = buf[bufferStart + k];
                                }
                                bufferStart = 0;
                                int readCount = 100;
                                if(dataLength - position > 100){
                                    readCount = 100;
                                }else{
                                    readCount = dataLength - position;
                                }
                                for(int k = 0;k < readCount; k++){
                                    buf[bufferLength + k] = readByte();
                                }
                                bufferLength += readCount;
                                if(position == dataLength){
                                    foundEnd = true;
                                }
                            }
                            // The cursor goes to the table decoder through mesh and is read back
                            // afterwards; the symbol itself comes back in the static
                            // HuffmanTable.decodedValue.
                            mesh.count = bufferStart;
                            mesh.offset = bitsLeft;
                            mesh.length = bufferLength;
                            boolean decoded;
                            int symbol;
                            // Position 0 uses the DC table, all later positions the AC table.
                            if(coefIndex == 0){
                                decoded = dcTable.decode(mesh);
                                symbol = HuffmanTable.decodedValue;
                            }else{
                                decoded = acTable.decode(mesh);
                                symbol = HuffmanTable.decodedValue;
                            }
                            bufferStart = mesh.count;
                            bufferLength = mesh.length;
                            // Only the position within the current byte is kept as the bit offset.
                            bitsLeft = mesh.offset % 8;
                            // The buffer ran dry mid-block: the scan fails.
                            if(bufferLength <= 0){
                                return false;
                            }
                            // A symbol that did not decode falls through to the marker search.
                            if(decoded){
                                int e = 0;
                                // Fresh zeros for each value, so unused trailing bytes add nothing
                                // to the packed word.
                                int[] bitBytes = new int[4];
                                if(coefIndex != 0){
                                    // AC symbol 0 ends the block: the remaining positions become
                                    // zero.
                                    if (symbol == 0) {
                                        while (coefIndex < 64) {
                                            zigzagCoef[coefIndex] = 0;
                                            coefIndex++;
                                        }
                                        continue;
                                    }

                                    // Symbol 0xF0 stands for sixteen zero coefficients.
                                    if (symbol == 240) {
                                        for (int k = 0; k < 16; k++) {
                                            zigzagCoef[coefIndex] = 0;
                                            coefIndex++;
                                        }
                                        continue;
                                    }
                                    // Otherwise the high nibble is a zero run and the low nibble
                                    // the bit count of the following value; 0x23 writes two zeros,
                                    // then a 3-bit value.
                                    int zeroCoefs = symbol >> 4;
                                    int bitCount = symbol & 0x0000000F;
                                    for(int k = 0;k < zeroCoefs; k++){
                                        zigzagCoef[coefIndex] = 0;
                                        coefIndex++;
                                    }
                                    if (bitCount != 0) {
                                        e = bitCount;
                                        int byteCount = 0;
                                        // Saved because bitsLeft moves while bytes are gathered,
                                        // and the packed word must be shifted by the offset at the
                                        // start.
                                        int startBitOffset = bitsLeft;

                                        // At a byte boundary the next byte is checked first: 0xFF
                                        // followed by a non-zero byte, after any extra 0xFF, is a
                                        // marker, and a 0x00 right after 0xFF is a stuffing byte
                                        // and is skipped.
                                        if (bitsLeft == 0) {
                                            if ((buf[bufferStart]) == 255) {
                                                while (buf[bufferStart + 1] == 255) {
                                                    bufferStart++;
                                                    bufferLength--;
                                                }
                                                if (buf[bufferStart + 1] != 0) {
                                                    foundNextMarker = true;
                                                }
                                            } else {
                                                if (((buf[bufferStart])) == 0 && ((buf[bufferStart - 1]) & 255) == 255) {
                                                    bufferStart++;
                                                    bufferLength--;
                                                    if ((buf[bufferStart]) == 255) {
                                                        while (buf[bufferStart + 1] == 255) {
                                                            bufferStart++;
                                                            bufferLength--;
                                                        }
                                                        if (buf[bufferStart + 1] != 0) {
                                                            foundNextMarker = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(!foundNextMarker){
                                            // Collects the bytes holding the value; e counts bits
                                            // still needed. With bitsLeft 5 and 6 bits wanted, the
                                            // first byte gives 3 and is consumed, then the second
                                            // gives the rest, leaving bitsLeft 3 and byteCount 2.
                                            while(e > 0 && byteCount < 4){
                                                int bitsInByte = 8 - bitsLeft;
                                                bitBytes[byteCount] = buf[bufferStart];
                                                if(e >= bitsInByte){
                                                    bufferStart++;
                                                    bitsLeft = 0;
                                                    bufferLength--;
                                                }else{
                                                    bitsLeft += e;
                                                }
                                                e -= bitsInByte;
                                                byteCount += 1;
                                                // Entering a new byte applies the same stuffing and
                                                // marker rules as before the read.
                                                if(bitsLeft == 0){
                                                    if (((buf[bufferStart])) == 255) {
                                                        while (buf[bufferStart + 1] == 255) {
                                                            bufferStart++;
                                                            bufferLength--;
                                                        }
                                                        if (buf[bufferStart + 1] == 0)
                                                            continue;
                                                        else {
                                                            foundNextMarker = true;
                                                            break;
                                                        }
                                                    } else {
                                                        if (((buf[bufferStart])) != 0 || ((buf[bufferStart - 1]) & 255) != 255)
                                                            continue;
                                                        bufferStart++;
                                                        bufferLength--;
                                                        if ((buf[bufferStart]) == 255) {
                                                            while (buf[bufferStart + 1] == 255) {
                                                                bufferStart++;
                                                                bufferLength--;
                                                            }
                                                            if (buf[bufferStart + 1] == 0)
                                                                continue;
                                                            else {
                                                                foundNextMarker = true;
                                                                break;
                                                            }
                                                        } else
                                                            continue;
                                                    }
                                                }                      
                                            }
                                        }
                                        if(!foundNextMarker){
                                            // Packs the bytes big-endian and shifts out the used
                                            // bits, leaving the value's first bit at bit 31. A
                                            // clear first bit means a negative value: with 3 bits
                                            // 010, ~v gives 101, that is 5, so e is -5; bits 110
                                            // give 6.
                                            v = (((bitBytes[0] & 0xff) << 24) + ((bitBytes[1] & 0xff) << 16) + ((bitBytes[2] & 0xff) << 8) + (bitBytes[3] & 0xff));
                                            v <<= startBitOffset;
                                            if(v >= 0)
                                                e = 0 - (~v >>> 32 - bitCount);
                                            else
                                                e = v >>> 32 - bitCount;
                                            zigzagCoef[coefIndex] = e;
                                            coefIndex++;
                                            continue;
                                        }
                                    }else{
                                        continue;
                                    }

                                }else{
                                    // For DC the symbol is itself the bit count of the difference
                                    // from the previous DC value; symbol 0 means no change.
                                    if(symbol != 0){
                                        e = symbol;
                                        int byteCount = 0;
                                        int startBitOffset = bitsLeft;
                                        if(bitsLeft == 0){
                                            if(((buf[bufferStart])) == 255){
                                                while(buf[bufferStart + 1] == 255){
                                                    bufferStart++;
                                                    bufferLength--;
                                                }
                                                if(buf[bufferStart + 1] != 0){
                                                    foundNextMarker = true;
                                                }
                                            }else{
                                                if(((buf[bufferStart])) == 0 && ((buf[bufferStart - 1]) & 255) == 255){
                                                    bufferStart++;
                                                    bufferLength--;
                                                    if((buf[bufferStart]) == 255){
                                                        while(buf[bufferStart + 1] == 255){
                                                            bufferStart++;
                                                            bufferLength--;
                                                        }
                                                        if(buf[bufferStart + 1] != 0){
                                                            foundNextMarker = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(!foundNextMarker){
                                            while(e > 0 && byteCount < 4){
                                                int bitsInByte = 8 - bitsLeft;
                                                bitBytes[byteCount] = buf[bufferStart];
                                                if(e >= bitsInByte){
                                                    bufferStart++;
                                                    bitsLeft = 0;
                                                    bufferLength--;
                                                }else{
                                                    bitsLeft += e;
                                                }
                                                e -= bitsInByte;
                                                byteCount += 1;
                                                if(bitsLeft == 0){
                                                    if(((buf[bufferStart])) == 255){
                                                        while(buf[bufferStart + 1] == 255){
                                                            bufferStart++;
                                                            bufferLength--;
                                                        }
                                                        if(buf[bufferStart + 1] == 0){
                                                            continue;
                                                        }else{
                                                            foundNextMarker = true;
                                                            break;
                                                        }
                                                    }else{
                                                        if(((buf[bufferStart])) == 0 && ((buf[bufferStart - 1]) & 255) == 255){
                                                            bufferStart++;
                                                            bufferLength--;
                                                            if((buf[bufferStart]) == 255){
                                                                while(buf[bufferStart + 1] == 255){
                                                                    bufferStart++;
                                                                    bufferLength--;
                                                                }
                                                                if(buf[bufferStart + 1] == 0){
                                                                    continue;
                                                                }else{
                                                                    foundNextMarker = true;
                                                                    break;
                                                                }
                                                            }else{
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if(!foundNextMarker){
                                            // Same packing and sign rule as for AC values, with
                                            // the symbol as the bit count.
                                            v = (((bitBytes[0] & 0xff) << 24) + ((bitBytes[1] & 0xff) << 16) + ((bitBytes[2] & 0xff) << 8) + (bitBytes[3] & 0xff));
                                            v <<= startBitOffset;
                                            if(v >= 0)
                                                e = 0 - (~v >>> 32 - symbol);
                                            else
                                                e = v >>> 32 - symbol;

                                        }
                                    }else{
                                        e = 0;
                                    }

                                    if(!foundNextMarker){
                                        // A previous DC of 50 and a difference of -5 give 45 for
                                        // this block.
                                        dcPredictors[i] += e;
                                        zigzagCoef[0] = dcPredictors[i];
                                        coefIndex++;
                                        continue;
                                    }
                                }
                            }
                        }
                        // skip to the next marker; a restart marker resets the DC predictors and resumes decoding
                        for(;;){
                            // Reached after a marker inside the data, a block overrun or a symbol
                            // that failed to decode; bytes are stepped over one by one until 0xFF
                            // is followed by a code other than 0xFF or 0x00.
                            int a =  buf[bufferStart];
                            int b = buf[bufferStart + 1];
                            if(a == 255 && b != 255 && b != 0){
                                // Restart marker: the bit position restarts at a byte boundary
                                // after the two marker bytes, and scanLoop resumes at the first
                                // scan component.
                                if(b >= 208 && b <= 215){
                                    dcPredictors[3] = 0;
                                    dcPredictors[2] = 0;
                                    dcPredictors[1] = 0;
                                    dcPredictors[0] = 0;
                                    bufferStart += 2;
                                    bitsLeft = 0;
                                    bufferLength -= 2;
                                    continue scanLoop;

                                }else{
                                    // The unread buffered bytes start at the marker's 0xFF and are
                                    // the last bytes read from data, so stepping position back by
                                    // bufferLength lands on that 0xFF for parseMarkers; for
                                    // example position 5000 with 40 unread bytes returns to 4960.
                                    skipBytes(-bufferLength);
                                    return true;
                                }
                            }
                            if (bufferLength <= 30 && !foundEnd) {
                                for (int k = 0; k < bufferLength; k++) {
                                    buf[k] = buf[bufferStart + k];
                                }
                                bufferStart = 0;
                                int readCount = (dataLength - position > 100) ? 100 : (dataLength - position);
                                for (int k = 0; k < readCount; k++)
                                    buf[bufferLength + k] = readByte();
                                bufferLength += readCount;
                                if (position == dataLength) {
                                    foundEnd = true;
                                }
                            }
                            // The buffer empties only after all data was buffered; true is then
                            // returned, and parseMarkers reads zeros at the end and stops without
                            // an image.
                            ++bufferStart;
                            if (--bufferLength > 0)
                                continue;
                            break;
                        }
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Divides by 2 to the bits, rounding half up: the addition binds before the shift, so
     * roundShift(3000, 11) is (3000 + 1024) >> 11 = 1.
     */
    private static int roundShift(int value, int bits)
    {
      return value + (1 << bits - 1) >> bits;
    }

    /**
     * Limits a pixel to 0 to 255.
     */
    private static int clamp(int value)
    {
      if (value > 255)
        value = 255;
      else if (value < 0)
        value = 0;
      return value;
    }
    /**
     * Two-pass fixed-point 8x8 inverse transform: columns of coefficients go into workspace, then
     * each workspace row becomes eight pixels written to this.block, not to the argument. For a
     * block with only a DC term of 80, every pixel comes out 80 / 8 + 128 = 138.
     */
    private void inverseDct(int[] coefficients)
    {
    
      int[] workspace = new int[64];
      int inPos = 0;
      int outPos = 0;
      for (int column = 8; column > 0; column--)
      {
        // The shortcut's shift by 2 matches the general path, which scales by 2^13 and then
        // removes 11 bits, so both leave values with 2 extra fractional bits.
        if ((coefficients[(inPos + 8)] | coefficients[(inPos + 16)] | coefficients[(inPos + 24)] | coefficients[(inPos + 32)] | coefficients[(inPos + 40)] | coefficients[(inPos + 48)] | coefficients[(inPos + 56)]) == 0)
        {
          // only the DC term is set, so the whole column has one value
          int dcValue = coefficients[(inPos + 0)] << 2;
          workspace[(outPos + 0)] = dcValue;
          workspace[(outPos + 8)] = dcValue;
          workspace[(outPos + 16)] = dcValue;
          workspace[(outPos + 24)] = dcValue;
          workspace[(outPos + 32)] = dcValue;
          workspace[(outPos + 40)] = dcValue;
          workspace[(outPos + 48)] = dcValue;
          workspace[(outPos + 56)] = dcValue;
          inPos++;
          outPos++;
        }
        else
        {
          // Even part from rows 0, 2, 4 and 6; the multipliers are fixed-point factors with 13
          // fractional bits, matching the shift applied to rows 0 and 4.
          int z2 = coefficients[(inPos + 16)];
          int z3 = coefficients[(inPos + 48)];
          int z1 = (z2 + z3) * 4433;
          int tmp2 = z1 + z3 * -15137;
          int tmp3 = z1 + z2 * 6270;
          int d0 = coefficients[(inPos + 0)];
          int d4 = coefficients[(inPos + 32)];
          int tmp0 = d0 + d4 << 13;
          int tmp1 = d0 - d4 << 13;
          int tmp10 = tmp0 + tmp3;
          int tmp13 = tmp0 - tmp3;
          int tmp11 = tmp1 + tmp2;
          int tmp12 = tmp1 - tmp2;
          // Odd part from rows 1, 3, 5 and 7, at the same 13-bit scale, combined into the paired
          // sums and differences below.
          int d7 = coefficients[(inPos + 56)];
          int d5 = coefficients[(inPos + 40)];
          int d3 = coefficients[(inPos + 24)];
          int d1 = coefficients[(inPos + 8)];
          int sum71 = d7 + d1;
          int sum53 = d5 + d3;
          int sum73 = d7 + d3;
          int sum51 = d5 + d1;
          int z5 = (sum73 + sum51) * 9633;
          int odd7 = d7 * 2446;
          int odd5 = d5 * 16819;
          int odd3 = d3 * 25172;
          int odd1 = d1 * 12299;
          int m71 = sum71 * -7373;
          int m53 = sum53 * -20995;
          int m73 = sum73 * -16069;
          int m51 = sum51 * -3196;
          int a73 = m73 + z5;
          int a51 = m51 + z5;
          int out7 = odd7 + (m71 + a73);
          int out5 = odd5 + (m53 + a51);
          int out3 = odd3 + (m53 + a73);
          int out1 = odd1 + (m71 + a51);
          // Outputs pair symmetrically, row 0 with 7, 1 with 6 and so on; the shift by 11 keeps 2
          // fractional bits for the row pass.
          workspace[(outPos + 0)] = roundShift(tmp10 + out1, 11);
          workspace[(outPos + 56)] = roundShift(tmp10 - out1, 11);
          workspace[(outPos + 8)] = roundShift(tmp11 + out3, 11);
          workspace[(outPos + 48)] = roundShift(tmp11 - out3, 11);
          workspace[(outPos + 16)] = roundShift(tmp12 + out5, 11);
          workspace[(outPos + 40)] = roundShift(tmp12 - out5, 11);
          workspace[(outPos + 24)] = roundShift(tmp13 + out7, 11);
          workspace[(outPos + 32)] = roundShift(tmp13 - out7, 11);
          inPos++;
          outPos++;
        }
      }
      int k = 0;
      // Row pass over workspace, using the same factors as the column pass.
      for (int m = 0; m < 8; m++)
      {
        int rowStart = m * 8;
        int z2 = workspace[(k + 2)];
        int z3 = workspace[(k + 6)];
        int z1 = (z2 + z3) * 4433;
        int tmp2 = z1 + z3 * -15137;
        int tmp3 = z1 + z2 * 6270;
        int tmp0 = workspace[(k + 0)] + workspace[(k + 4)] << 13;
        int tmp1 = workspace[(k + 0)] - workspace[(k + 4)] << 13;
        int tmp10 = tmp0 + tmp3;
        int tmp13 = tmp0 - tmp3;
        int tmp11 = tmp1 + tmp2;
        int tmp12 = tmp1 - tmp2;
        int d7 = workspace[(k + 7)];
        int d5 = workspace[(k + 5)];
        int d3 = workspace[(k + 3)];
        int d1 = workspace[(k + 1)];
        int sum71 = d7 + d1;
        int sum53 = d5 + d3;
        int sum73 = d7 + d3;
        int sum51 = d5 + d1;
        int z5 = (sum73 + sum51) * 9633;
        int odd7 = d7 * 2446;
        int odd5 = d5 * 16819;
        int odd3 = d3 * 25172;
        int odd1 = d1 * 12299;
        int m71 = sum71 * -7373;
        int m53 = sum53 * -20995;
        int m73 = sum73 * -16069;
        int m51 = sum51 * -3196;
        int a73 = m73 + z5;
        int a51 = m51 + z5;
        int out7 = odd7 + (m71 + a73);
        int out5 = odd5 + (m53 + a51);
        int out3 = odd3 + (m53 + a73);
        int out1 = odd1 + (m71 + a51);
        // The shift by 18 removes the 13-bit factor scale, the 2 bits kept by the column pass and
        // a factor of 8; adding 128 undoes the level shift before clamping.
        int pixel = roundShift(tmp10 + out1, 18) + 128;
        this.block[(rowStart + 0)] = clamp(pixel);
        pixel = roundShift(tmp10 - out1, 18) + 128;
        this.block[(rowStart + 7)] = clamp(pixel);
        pixel = roundShift(tmp11 + out3, 18) + 128;
        this.block[(rowStart + 1)] = clamp(pixel);
        pixel = roundShift(tmp11 - out3, 18) + 128;
        this.block[(rowStart + 6)] = clamp(pixel);
        pixel = roundShift(tmp12 + out5, 18) + 128;
        this.block[(rowStart + 2)] = clamp(pixel);
        pixel = roundShift(tmp12 - out5, 18) + 128;
        this.block[(rowStart + 5)] = clamp(pixel);
        pixel = roundShift(tmp13 + out7, 18) + 128;
        this.block[(rowStart + 3)] = clamp(pixel);
        pixel = roundShift(tmp13 - out7, 18) + 128;
        this.block[(rowStart + 4)] = clamp(pixel);
        k += 8;
      }
    }

    /**
     * Copies one 8x8 pixel block into the plane, scaled up to the full-resolution grid. For a
     * component with factors 2 and 2 and 7 MCU columns, block 30 lies in MCU 7, that is MCU row 1,
     * column 0, as block 2 of that MCU, so its top-left is x 0, y 24.
     */
    private void storeBlock(int componentId, int blockIndex, int[] pixels, byte[] target)
    {
      int mcuIndex = blockIndex / (this.components[componentId].y * this.components[componentId].x);
      int blockInMcu = blockIndex % (this.components[componentId].y * this.components[componentId].x);
      int mcuX = mcuIndex % this.mcuColumns;
      int mcuY = mcuIndex / this.mcuColumns;
      int blockX = blockInMcu % this.components[componentId].y;
      int blockY = blockInMcu / this.components[componentId].y;
      // Blocks beyond the last MCU row are dropped.
      if ((mcuX >= this.mcuColumns) || (mcuY >= this.mcuRows))
        return;
      int mcuLeft = mcuX * (this.maxHorizontalSampling * 8);
      int mcuTop = mcuY * (this.maxVerticalSampling * 8);
      // Replication factors: a component at half the maximum factor, such as chroma at 1 against
      // luma at 2, has each sample written into a 2 by 2 square.
      int scaleX = this.maxHorizontalSampling / this.components[componentId].y;
      int scaleY = this.maxVerticalSampling / this.components[componentId].x;
      int top = mcuTop + blockY * (scaleY * 8);
      int left = mcuLeft + blockX * (scaleX * 8);
      int base = top * this.paddedWidth + left;
      for (int dy = 0; dy < scaleY; dy++) {
        for (int dx = 0; dx < scaleX; dx++) {
          int src = 0;
          for (int row = 0; row < 8; row++) {
            // Sample (row, col) lands at plane row top + row*scaleY + dy and column left +
            // col*scaleX + dx, so the dy and dx passes fill each replica square.
            int dst = base + (dy + row * scaleY) * this.paddedWidth + dx;
            for (int col = 0; col < 8; col++) {
              target[dst] = ((byte)pixels[src]);
              src++;
              dst += scaleX;
            }
          }
        }
      }
    }


    /**
     * Draws the planes onto a mutable Image of the real image size, one pixel at a time through a
     * one-point drawLine. pos walks the padded plane in row-major order and advances over padding
     * columns and rows too, so it stays aligned with the paddedWidth stride.
     */
    private void toImage() {
        int pos = 0;
        // No frame header was accepted, so there are no planes to draw.
        if (componentCount < 1 || componentData[0] == null) {
            return;
        }
        image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int grey,cb, luma,cr;
        // Three components are treated as Y, Cb and Cr; any other count draws plane 0 in grey.
        if (componentCount == 3&& !noColorConversion) {
            for(int i = 0;i < paddedHeight; i++){
                if(i >= height){
                    pos = pos + paddedWidth;
                    continue;
                }
                for(int j = 0;j < paddedWidth; j++){
                    if(j >= width){
                        pos += 1;
                        continue;
                    }
                    luma = componentData[0][pos] & 255;
                    cb = componentData[1][pos] & 255;
                    cb = cb - 128;
                    cr = componentData[2][pos] & 255;
                    cr = cr - 128;
                    // Fixed-point YCbCr conversion. For Y 100, Cb 128 and Cr 200: cb is 0 and cr
                    // 72, so red is 100 + 100944/1000 = 200, green 100 - 5141808/100000 = 49 and
                    // blue 100.
                    int red = luma + (1402 * cr) / 1000;
                    if(red > 255){
                        red = 255;
                    }else{
                        if( red < 0){
                            red = 0;
                        }
                    }
                    int green = luma - (34414 * cb + 71414 * cr) / 100000;
                    if(green > 255){
                        green = 255;
                    }else{
                        if(green < 0){
                            green = 0;
                        }
                    }
                    int blue = luma + (1772 * cb) / 1000;
                    if(blue > 255){
                        blue = 255;
                    }else{
                        if(blue < 0){
                            blue = 0;
                        }
                    }
                    // Packs the colour as 0xRRGGBB for setColor.
                    g.setColor((red << 16) + (green << 8) + blue);
                    g.drawLine(j, i, j, i);
                    pos++;
                }
            }
        } else {
            for(int i = 0;i < paddedHeight; i++){
                if(i >= height){
                    pos = pos + paddedWidth;
                    continue;
                }
                for(int j = 0;j < paddedWidth; j++){
                    if(j >= width){
                        pos += 1;
                        continue;
                    }
                    grey = componentData[0][pos] & 255;
                    g.setColor((grey << 16) + (grey << 8) + grey);
                    g.drawLine(j, i, j, i);
                    pos++;
                }
            }
        }
    }

    /**
     * Moves position by c, negative allowed, clamped to 0 and dataLength.
     */
    private void skipBytes(int c) {
        if (position + c >= dataLength) {
            position = dataLength;
            return;
        } else if (position + c < 0) {
            position = 0;
            return;
        }
        position += c;
    }

    /**
     * Returns the next byte as 0 to 255; at the end of data it returns 0 and does not advance,
     * which lets the marker loop stop.
     */
    private int readByte() {
        if (position == dataLength) return 0;
        int b = data[position];
        if (b < 0) b = 256 + b;
        if(position + 1 <= dataLength){
            position += 1;
        }
        return b;
    }
    /**
     * Big-endian 16-bit value; the XOR acts as OR because the low byte is below 256. At the end of
     * data it yields 0.
     */
    private int readShort() {
        return ((readByte() << 8) ^ readByte());
    }
    
    
}
