package com.talvinia.remote.connection;

/**
 * Three reachable addresses for a box (external, NAT, local), each a host and port, plus the
 * connect status that picks one of them.
 */
class HubUrls {
	public static final class Builder {
		private String externalUrl;
		private int externalPort;
		private String natUrl;
		private int natPort;
		private String localUrl;
		private int localPort;
		private String range;

		/**
		 * The field values are copied when this is called, so changes made to the builder
		 * afterwards do not reach the built object.
		 */
		public HubUrls createHubUrls() {
			return new HubUrls(this);
		}

		public Builder setExternalUrl(String externalUrl) {
			this.externalUrl = externalUrl;
			return this;
		}

		public Builder setExternalPort(int externalPort) {
			this.externalPort = externalPort;
			return this;
		}

		public Builder setNatUrl(String natUrl) {
			this.natUrl = natUrl;
			return this;
		}

		public Builder setNatPort(int natPort) {
			this.natPort = natPort;
			return this;
		}

		public Builder setLocalUrl(String localUrl) {
			this.localUrl = localUrl;
			return this;
		}

		public Builder setLocalPort(int localPort) {
			this.localPort = localPort;
			return this;
		}

		public Builder setRange(String range) {
			this.range = range;
			return this;
		}
	}

	private String externalUrl;
	private int externalPort;
	private String natUrl;
	private int natPort;
	private String localUrl;
	private int localPort;
	private String range;
	/**
	 * 0 is external, 1 local and 2 NAT. Any other value makes getBoxDirectlyUrl return null.
	 */
	private int connDirectly;//box直连状态

	/**
	 * Leaves every host null and every port 0, and sets the status to 3, which is outside the 0 to
	 * 2 range that getBoxDirectlyUrl maps.
	 */
	HubUrls() {
		/*默认不使用任何直连地址*/
		connDirectly = 3;
	}

	/**
	 * Starts at 3 as the no-argument constructor does, so no direct address is chosen until a
	 * connect status is set.
	 */
	private HubUrls(Builder b) {
		this();
		this.externalUrl = b.externalUrl;
		this.externalPort = b.externalPort;
		this.natUrl = b.natUrl;
		this.natPort = b.natPort;
		this.localUrl = b.localUrl;
		this.localPort = b.localPort;
		this.range = b.range;
	}

	public String getBoxDirectlyUrl() {
		switch (this.connDirectly) {
		case 0: // direct连接
			return this.getHostUrl();
		case 1: //local连接
			return this.getLocalUrl();
		case 2: //nat连接
			return this.getNatUrl();
		}
		//无效的状态
		return null;
	}

	public String getHostUrl() {
		StringBuilder sb = new StringBuilder("http://");
		sb.append(externalUrl).append(":").append(externalPort);
		return sb.toString();
	}

	public String getNatUrl() {
		StringBuilder sb = new StringBuilder("http://");
		sb.append(this.natUrl).append(":").append(this.natPort);
		return sb.toString();
	}

	public String getLocalUrl() {
		StringBuilder sb = new StringBuilder("http://");
		sb.append(localUrl).append(":").append(localPort);
		return sb.toString();
	}

	public int getConnectStatus() {
		return this.connDirectly;
	}

	/**
	 * Any int is accepted without a check. A value outside 0 to 2 makes getBoxDirectlyUrl return
	 * null.
	 */
	public void setConnectStatus(int connDirectly) {
		this.connDirectly = connDirectly;
	}

	/**
	 * 比较地址是否一致
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof HubUrls) {
			HubUrls o = (HubUrls) obj;
			// Compares the composed URLs, so range and connect status are ignored.
			if (this.getHostUrl().equals(o.getHostUrl())
					&& this.getNatUrl().equals(o.getNatUrl())
					&& this.getLocalUrl().equals(o.getLocalUrl())) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		// Each label runs straight into its value, so an external host "h" on port 80 prints as
		// "hostNamehport80". Range and connect status are not printed.
		final String external = "external";
		final String nat = "nat";
		final String local = "local";
		final String hostName = "hostName";
		final String port = "port";
		final String sep = " : ";
		final String left = "{ ";
		final String right = " }, ";
		StringBuilder sb = new StringBuilder();
		sb.append(external).append(sep)
				.append(left).append(hostName).append(externalUrl)
				.append(port).append(externalPort).append(right)
				.append(nat).append(sep)
				.append(left).append(hostName).append(natUrl)
				.append(port).append(natPort).append(right)
				.append(local).append(sep)
				.append(left).append(hostName).append(localUrl)
				.append(port).append(localPort).append(" }");
		return sb.toString();
	}
}
