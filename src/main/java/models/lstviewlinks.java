/*
 * Plain data holder for one link as shown by the list adapters. The constructor fills every field
 * at once, and getters and setters expose each field individually. The adapters read the caption,
 * user name, insert date, favorites count and the two Boolean flags: linktype true is shown as a
 * private link, and fixedlink true gets a pin and blue caption.
 */
package models;

public class lstviewlinks {

	 private String linkcaption;
	 private String linkurl;
	 private String username;
	 private long id;
	 private String dateofinsert;
	 private long userid;
	 private Boolean linktype;
	 private Boolean fixedlink;
	 /**
	  * These 0 initializers are always overwritten, because the only constructor assigns both
	  * fields.
	  */
	 private long favoriteid=0;
	 private int favoritescount=0;
	 private String mem;
	 
	 
		/**
		 * Arguments are positional in the order caption, url, id, username, date, userid,
		 * linktype, fixedlink, mem, favoriteid, favoritescount. This differs from the field order,
		 * with id before username. favoriteid arrives as a Long and is unboxed into the long
		 * field.
		 */
		public lstviewlinks(String linkcaption, String linkurl,long id, String username,String dateofinsert,long userid, Boolean linktype,Boolean fixedlink,String mem,Long favoriteid,int favoritescount){
		    this.linkcaption=linkcaption;
		    this.linkurl=linkurl;
		    this.username=username;
		    this.id=id;
		    this.favoriteid=favoriteid;
			this.dateofinsert=dateofinsert;
			this.userid=userid;
			this.linktype=linktype;
			this.fixedlink=fixedlink;
			this.mem=mem;
			this.favoritescount=favoritescount;
			
		  }
	    
		public String getDateofinsert() {
			return dateofinsert;
		}

		public void setDateofinsert(String dateofinsert) {
			this.dateofinsert = dateofinsert;
		}

		public long getUserid() {
			return userid;
		}

		public void setUserid(long userid) {
			this.userid = userid;
		}

		public String getLinkcaption() {
			return linkcaption;
		}

		public void setLinkcaption(String linkcaption) {
			this.linkcaption = linkcaption;
		}

		public String getLinkurl() {
			return linkurl;
		}

		public void setLinkurl(String linkurl) {
			this.linkurl = linkurl;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
		}
		public long getId() {
			return id;
		}
		public void setId(long id) {
			this.id = id;
		}

		public Boolean getLinktype() {
			return linktype;
		}

		public void setLinktype(Boolean linktype) {
			this.linktype = linktype;
		}

		public String getMem() {
			return mem;
		}

		public void setMem(String mem) {
			this.mem = mem;
		}

		
		public Boolean getFixedlink() {
			return fixedlink;
		}

		public void setFixedlink(Boolean fixedlink) {
			this.fixedlink = fixedlink;
		}

		public long getFavoriteid() {
			return favoriteid;
		}

		public void setFavoriteid(long favoriteid) {
			this.favoriteid = favoriteid;
		}

		public int getFavoritescount() {
			return favoritescount;
		}

		public void setFavoritescount(int favoritescount) {
			this.favoritescount = favoritescount;
		}
		

	}
