/**
 * Binary tree node; leaves carry a value and inner nodes have children.
 */
public final class TreeNode
{
	public TreeNode left = null;
	public TreeNode right = null;
	
	public boolean leaf = false;
	public int value;
	
	public TreeNode()
	{
	}
	
	public TreeNode(int value)
	{
		this.leaf = true;
		this.value = value;
	}
}
