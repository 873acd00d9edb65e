package com.mobile.biosign.data;

/**
 * Objeto que almacena datos acerca de la versión actual de la app.
 */

public class Version {

	int mayor = -1;
	int menor = -1;
	int micro = -1;
	
	public Version(int mayor, int menor, int micro) {
		super();
		this.mayor = mayor;
		this.menor = menor;
		this.micro = micro;
	}
	
	/**
	 * Separa el versionName por puntos y devuelve un objeto Version
	 * con los 3 números detectados en el string.
	 * 
	 * Se asume un formato para el versionName, con tres números separados por punto. 
	 * Ej: 1.0.2
	 * 
	 * En caso de que el formato es diferente, se devuelven valores -1 por defecto.
	 * @param versionName El nombre de versión a analizar.
	 * @return Version
	 */
	public static Version getVersionFromVersionName(String versionName) {
		// String.split takes a regular expression, so the dot is quoted. A bare "." matches every
		// character and would leave an empty array. A null versionName throws
		// NullPointerException.
		String[] dottedPatternToArray = versionName.split(java.util.regex.Pattern.quote("."));
		// Each part is parsed on its own, and a part that is missing or not numeric stays -1. For
		// example, "1.0.2" gives 1,0,2, "2.5" gives 2,5,-1, and "1.0-beta.3" gives 1,-1,3. Parts
		// after the third are ignored.
		int mayor = -1; int menor = -1; int micro = -1;
		
		try {
			if(dottedPatternToArray.length > 0 && dottedPatternToArray[0] != null && !dottedPatternToArray[0].equals(""))
				mayor = Integer.valueOf(dottedPatternToArray[0]);
		} catch(NumberFormatException e){}	
		
		try {
			if(dottedPatternToArray.length > 1 && dottedPatternToArray[1] != null && !dottedPatternToArray[1].equals(""))
				menor = Integer.valueOf(dottedPatternToArray[1]);
		} catch(NumberFormatException e){}
		
		try {
			if(dottedPatternToArray.length > 2 && dottedPatternToArray[2] != null && !dottedPatternToArray[2].equals(""))
				micro = Integer.valueOf(dottedPatternToArray[2]);
		} catch(NumberFormatException e){}
		
		return new Version(mayor, menor, micro);
	}
	
	public int getMayor() {
		return this.mayor;
	}
	
	public int getMenor() {
		return this.menor;
	}
	
	public int getMicro() {
		return this.micro;
	}
	
	public void setMayor(int mayor) {
		this.mayor = mayor;
	}
	
	public void setMenor(int menor) {
		this.menor = menor;
	}
	
	public void setMicro(int micro) {
		this.micro = micro;
	}
	
}
