/**
 * Binary decoding tree for canonical prefix codes. addCode puts each value in the leftmost free
 * slot at its code length, so adding codes in length order makes them count upward. decode walks
 * the tree bit by bit through a byte stream with JPEG-style stuffing: after 0xFF, a 0x00 is
 * skipped and any other byte stops decoding. Results go to the static decodedValue, one slot
 * shared by every table.
 */
public final class HuffmanTable
{
	public TreeNode root;
	public static int decodedValue = 0;
	
	public HuffmanTable()
	{
		this.root = new TreeNode();
	}
	
	public final boolean addCode(int length, int value)
	{
		return addCode(root, length, value);
	}
	
	/**
	 * Depth 1 fills left, then right; deeper calls descend, trying left before right. E.g. three
	 * length-2 codes land at 00, 01, then 10; false means no free slot.
	 */
	private boolean addCode(TreeNode node, int depth, int value)
	{
		if(depth == 1)
		{
			if(node.left == null)
			{
				node.left = new TreeNode(value);
				return true;
			}
			else if(node.right == null)
			{
				node.right = new TreeNode(value);
				return true;
			}
			else
				return false;
		}
		else
		{
			if(node.left == null)
			{
				node.left = new TreeNode();
				return addCode(node.left, depth - 1, value);
			}
			else if(node.left.leaf == false)
			{
				if(addCode(node.left, depth - 1, value))
					return true;
			}
			
			if(node.right == null)
			{
				node.right = new TreeNode();
				return addCode(node.right, depth - 1, value);
			}
			else if(node.right.leaf == false)
				return addCode(node.right, depth - 1, value);
		}
		return false;
	}
	
	// reads one code from the stream; the result is left in decodedValue
	public final boolean decode(Mesh ms)
	{
		TreeNode node = this.root;
		
		// ms.count is the byte index and ms.offset the bits already used in it; shifting by the
		// offset brings the next bit to 0x80, read most significant first.
		int pos = ms.count;
		int startCount = ms.count;
		int bitOffset = ms.offset;
		int firstByte = ms.values[pos];
		pos++;
		
		if(firstByte == 0xFF)
		{
			while(ms.values[pos] == 0xFF)
				pos++;
			if(ms.values[pos] != 0x00)
				return false;
			++pos;
		}
		
		int bits = firstByte << bitOffset;
		
		while(true)
		{
			boolean restarted = false;
			
			if((bits & 0x80) != 0)
				node = node.right;
			else
				node = node.left;
			
			bitOffset++;
			
			if(node == null)
			{
				// invalid code: start again from the root with the next byte
				node = this.root;
				
				bitOffset = 8;
				restarted = true;
			}
			
			if(!restarted && node.leaf)
			{
				ms.offset = bitOffset;
				if(bitOffset == 8)
				{
					ms.count = pos;
					ms.offset = 0;
				}
				// ms.length drops by the bytes consumed; a code ending on a byte boundary moves
				// count on with offset 0.
				ms.length -= ms.count - startCount;
				HuffmanTable.decodedValue = node.value;
				return true;
			}
			else
			{
				if(bitOffset == 8)
				{
					bitOffset = 0;
					
					ms.count = pos;
					
					bits = ms.values[pos];
					pos++;
					
					if(bits == 0xFF)
					{
						while(ms.values[pos] == 0xFF)
							pos++;
						if(ms.values[pos] != 0x00)
						{
							ms.length -= ms.count - startCount;
							return false;
						}
						pos++;
					}
				}
				else
				{
					bits = bits << 1;
				}
			}
		}
	}
}
