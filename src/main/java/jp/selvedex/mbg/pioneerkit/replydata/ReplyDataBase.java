/*
 * Holds the kind and tag shared by reply-data messages; the constructor fixes the tag at 114 and
 * stores the given kind.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class ReplyDataBase {
	private int tag;
	private int kind;
	
	//////////////////////////////
	// public methods
	public int getKind() {
		return kind;
	}
	
	public void setTag(int tag) {
		this.tag = tag;
	}	
	
	public ReplyDataBase(int kind) {
		this.setTag(114);
		this.setKind(kind);
	}	
	
	public void setKind(int kind) {
		this.kind = kind;
	}	
}
