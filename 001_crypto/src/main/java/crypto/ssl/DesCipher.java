package crypto.ssl;

final public class DesCipher
{
  private static int permTables[] [] = new int[8][64];
  private static String permTableData = "";
  private static int sBoxTables[] = new int[512];
  private static String sBoxData = "";
  private static int initialized = 0;

	  private static void initPermTables(){
		  int i,j;
		  i = 0;
		  j = 0;
		  int t1,t2,t3,t4;
		  int perms[] [] = permTables;
		  String pStr = permTableData;
		  do{
			  t1 = 0;
			  do{
				  // each character is taken as a signed byte
				  t4 = (byte) pStr.charAt(i++);
				  t3 = (byte) pStr.charAt(i++);
				  t2 = (byte) pStr.charAt(i++);
				  t4 = (t4<<24) | (t3<<16) | (t2<<8) | (byte) pStr.charAt(i++);
				  perms[j][t1++]=t4;
			  }while(t1!=64);
		  }while(++j != 8);
		  return;
	  }
	  
	  private static void initSBoxTables(){
		  int i,j;
		  i = 0; j = 0;
		  int sb[]=sBoxTables;
		  int val;
		  String tStr = sBoxData;
		  do{
			  val = 0;
			  j = 4;
			  do{
				  val = (val << 8) | (tStr.charAt(i++)&0xff);
				  j--;
			  }while(j != 0);
			  
			  sb[i/4-1] = val;
			  
		  }while(i != 2048);
			  return;
	  }

	  public static void processBlock(int data [], int subKey [], int mode){
		  int s,h,z,t,r,b;
		  int p[] = sBoxTables;
		  s = data[0]; z = data[1];
		  
		  // initial permutation
		  t=((z>>4)^s)&0x0f0f0f0f;
		  z ^= t<<4;
		  s ^= t;
		  t = ((s>>16)^z)&0x0000ffff;
		  s ^= t<<16;
		  z ^= t;
		  t = ((z>>2)^s)&0x33333333;
		  z ^= t<<2;
		  s ^= t;
		  t = ((s>>8)^z)&0x00ff00ff;
		  s ^= t<<8;
		  z ^= t;
		  t = ((z>>1)^s)&0x55555555;
		  z ^= t<<1;
		  s ^= t;
		  
		  // left rotate
		  s = (((s<<1) | ((s>>31)&1)) & 0xffffffff);
		  z = (((z<<1) | ((z>>31)&1)) & 0xffffffff);

		  if(mode==0){
			  for(b=0;b<32;b+=4){
				  r = s ^ subKey[b];
				  h = s ^ subKey[b+1];
				  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
				  // 8 S-Boxes
				  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
				  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
				  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

				  r = z ^ subKey[b+2];
				  h = z ^ subKey[b+2+1];
				  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
				  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
				  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
				  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
			  } //end-for
		  } //end-if
		  else{
			  for(b=30;b>0;b-=4){
				  r = s ^ subKey[b];
				  h = s ^ subKey[b+1];
				  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
				  // 8 S-Boxes
				  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
				  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
				  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

				  r = z ^ subKey[b-2];
				  h = z ^ subKey[b-2+1];
				  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
				  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
				  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
				  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
			  }
		  }

		  z = ((((z>>1) & 0x7fffffff)|((z&1)<<31))&0xffffffff);
		  s = ((((s>>1) & 0x7fffffff)|((s&1)<<31))&0xffffffff);

		  // terminal permutation
		  t=((s>>1)^z)&0x55555555;
		  s^=t<<1;
		  z^=t;
		  t=((z>>8)^s)&0x00ff00ff;
		  z^=t<<8;
		  s^=t;
		  t=((s>>2)^z)&0x33333333;
		  s^=t<<2;
		  z^=t;
		  t=((z>>16)^s)&0x0000ffff;
		  z^=t<<16;
		  s^=t;
		  t=((s>>4)^z)&0x0f0f0f0f;
		  s^=t<<4;
		  z^=t;

		  data[0] = (int)z; data[1] = (int) s;
		  s=0;z=0;t=0;h=0;
	  }
	  
	  
	  public static void processBlock3(int data [], int subKey [], int subKey2 [], int subKey3[]){
		  int s,h,z,t,r,b;
		  int p[] = sBoxTables;
		  s = data[0]; z = data[1];
		  
		  // initial permutation
		  t=((z>>4)^s)&0x0f0f0f0f;
		  z ^= t<<4;
		  s ^= t;
		  t = ((s>>16)^z)&0x0000ffff;
		  s ^= t<<16;
		  z ^= t;
		  t = ((z>>2)^s)&0x33333333;
		  z ^= t<<2;
		  s ^= t;
		  t = ((s>>8)^z)&0x00ff00ff;
		  s ^= t<<8;
		  z ^= t;
		  t = ((z>>1)^s)&0x55555555;
		  z ^= t<<1;
		  s ^= t;
		  
		  // left rotate
		  s = (((s<<1) | ((s>>31)&1)) & 0xffffffff);
		  z = (((z<<1) | ((z>>31)&1)) & 0xffffffff);

		// Round1
		  for(b=0;b<32;b+=4){
			  r = s ^ subKey[b];
			  h = s ^ subKey[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

			  r = z ^ subKey[b+2];
			  h = z ^ subKey[b+2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  } //end-for

		  /* Round 2 (starts from the other half) */
		  for(b=30;b>0;b-=4){
			  r = z ^ subKey2[b];
			  h = z ^ subKey2[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

			  r = s ^ subKey2[b-2];
			  h = s ^ subKey2[b-2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  }
		  /* Round 3 */
		  for(b=0;b<32;b+=4){
			  r = s ^ subKey3[b];
			  h = s ^ subKey3[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

			  r = z ^ subKey3[b+2];
			  h = z ^ subKey3[b+2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  } //end-for
		  
		  z = ((((z>>1) & 0x7fffffff)|((z&1)<<31))&0xffffffff);
		  s = ((((s>>1) & 0x7fffffff)|((s&1)<<31))&0xffffffff);

		  // terminal permutation
		  t=((s>>1)^z)&0x55555555;
		  s^=t<<1;
		  z^=t;
		  t=((z>>8)^s)&0x00ff00ff;
		  z^=t<<8;
		  s^=t;
		  t=((s>>2)^z)&0x33333333;
		  s^=t<<2;
		  z^=t;
		  t=((z>>16)^s)&0x0000ffff;
		  z^=t<<16;
		  s^=t;
		  t=((s>>4)^z)&0x0f0f0f0f;
		  s^=t<<4;
		  z^=t;

		  data[0] = (int)z; data[1] = (int) s;
		  s=0;z=0;t=0;h=0;
	  }

	  public static void processBlock3Reverse(int[] data, int[] subKey1, 
				int[] subKey2,int[] subKey3) {  
		  int s,h,z,t,r,b;
		  int p[] = sBoxTables;
		  
		  s = data[0]; z = data[1];
		  
		  // initial permutation
		  t=((z>>4)^s)&0x0f0f0f0f;
		  z ^= t<<4;
		  s ^= t;
		  t = ((s>>16)^z)&0x0000ffff;
		  s ^= t<<16;
		  z ^= t;
		  t = ((z>>2)^s)&0x33333333;
		  z ^= t<<2;
		  s ^= t;
		  t = ((s>>8)^z)&0x00ff00ff;
		  s ^= t<<8;
		  z ^= t;
		  t = ((z>>1)^s)&0x55555555;
		  z ^= t<<1;
		  s ^= t;
		  
		  // left rotate
		  s = (((s<<1) | ((s>>31)&1)) & 0xffffffff);
		  z = (((z<<1) | ((z>>31)&1)) & 0xffffffff);

		// Round 1
		  for(b=30;b>0;b-=4){
			  r = s ^ subKey3[b];
			  h = s ^ subKey3[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];


			  r = z ^ subKey3[b-2];
			  h = z ^ subKey3[b-2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  }
/* Round 2 (starts from the other half) */
		  for(b=0;b<32;b+=4){
			  r = z ^ subKey2[b];
			  h = z ^ subKey2[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

			  r = s ^ subKey2[b+2];
			  h = s ^ subKey2[b+2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  } //end-for
		  	  
		  /* Round 3 */
		  for(b=30;b>0;b-=4){
			  r = s ^ subKey1[b];
			  h = s ^ subKey1[b+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  // 8 S-Boxes
			  z ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];

			  r = z ^ subKey1[b-2];
			  h = z ^ subKey1[b-2+1];
			  h = (((h>>4) & 0xfffffff)|((h&0xf)<<28))&0xffffffff;
			  s ^= p[ (r&0x3f) ] ^ p[ 128 + ((r>>8) & 0x3f)] ^
			  p[ 256 + ((r>>16) & 0x3f)] ^ p[ 384 + ((r>>24) & 0x3f)] ^ p[ 64 + (h & 0x3f)] ^
			  p[ 192 + ((h>>8) & 0x3f)] ^ p[ 320 + ((h>>16) & 0x3f)] ^ p[ 448 + ((h>>24) & 0x3f) ];
		  }
		  
		  z = ((((z>>1) & 0x7fffffff)|((z&1)<<31))&0xffffffff);
		  s = ((((s>>1) & 0x7fffffff)|((s&1)<<31))&0xffffffff);

		  // terminal permutation
		  t=((s>>1)^z)&0x55555555;
		  s^=t<<1;
		  z^=t;
		  t=((z>>8)^s)&0x00ff00ff;
		  z^=t<<8;
		  s^=t;
		  t=((s>>2)^z)&0x33333333;
		  s^=t<<2;
		  z^=t;
		  t=((z>>16)^s)&0x0000ffff;
		  z^=t<<16;
		  s^=t;
		  t=((s>>4)^z)&0x0f0f0f0f;
		  s^=t<<4;
		  z^=t;

		  data[0] = (int)z; data[1] = (int) s;
		  s=0;z=0;t=0;h=0;
	  }


	  private static void permuteKey(byte key[],int offset,int index[]){
		  int s,z,t,r;
		  
			int i;
			
			i = offset;
			s = key[i+3]&0xff; s=(s<<24)|((key[i+2]&0xff)<<16)|((key[i+1]&0xff)<<8)|(key[i]&0xff);
			i = offset+4;
			z = key[i+3]&0xff; z=(z<<24)|((key[i+2]&0xff)<<16)|((key[i+1]&0xff)<<8)|(key[i]&0xff);
			// Initial permutation
			t = ((z>>4)^s)&0x0f0f0f0f;
			s = s^t;
			z = z^(t<<4);
			t = ((z^(z>>18))&0x00003333);
			r = z^t^(t<<18);
			t = ((s^(s>>18))&0x00003333);
			z = s^t^(t<<18);
			t = ((r>>1)^z)&0x55555555;
			s = r^(t<<1);
			z = z^t;
			t = ((z>>8)^s)&0x00ff00ff;
			r = z^(t<<8);
			z = s^t;
			t = ((z>>1)^r)&0x55555555;
			s = r^t;
			z = z^(t<<1);
			z = (((z<<16)&0x00ff0000)|(z&0x0000ff00)|((z>>16)&0x000000ff)|((s>>4)&0x0f000000));
			s &= 0x0fffffff;
			index[0] = s;
			index[1] = z;
	  }
	  /**
	   * This generates a set of subkeys to be used during block processing.
	   */
	  public static int generateSubkeys(byte key[], int offset, int subKey[],int mode) {
		    int i,j,t5,t7,t6,t8;
		int fVals[]=new int[2];
		int permTab[][] = permTables;
		if(initialized==0){
			initPermTables();
			initSBoxTables();
			initialized=1;
		}

		permuteKey(key, offset,fVals);
		t5 = fVals[0]; t7 = fVals[1]; t6=0; t8 = 0;i=0;j=0;
		do{
			// Rounds 0, 1, 8 and 15 rotate by one bit, the others by two.
			if ((j==0) || (j==1) || (j==8) || (j==15)){
				t5=((((t5>>1)&0x7ffffff)|((t5&1)<<27)))&0xfffffff;
				t7=( ((t7>>1)&0x7ffffff)|((t7&1)<<27) )&0xfffffff;
			}
			else{
				t5=((((t5>>2)&0x3ffffff)|((t5&3)<<26)))&0xfffffff;
				t7=( ((t7>>2)&0x3ffffff)|((t7&3)<<26) )&0xfffffff;
			}
			t6 = permTab[0][t5 & 0x3f] |
			    permTab[1][(t5>>7) & 0x3c | (t5>>6) & 0x03] |
			    permTab[2][(t5>>14) & 0x30 | (t5>>13) & 0x0f] |
			    permTab[3][(t5>>22) & 0x38 | (t5>>21) & 0x06 | (t5>>20) & 0x01];
			t8 = permTab[4][t7 & 0x3f] |
				permTab[5][(t7>>8) & 0x3c | (t7>>7) & 0x03] |
			    permTab[6][(t7>>15) & 0x3f] |
			    permTab[7][(t7>>22) & 0x30 | (t7>>21) & 0x0f];
			subKey[i++]=((t8 <<16) | (t6&0xffff))&0xffffffff;
			t8 = (((t8&0xffff0000)|((t6>>16)&0xffff)))&0xffffffff;
			subKey[i++]=(( t8 << 4) | ((t8>>28) & 0x0f))&0xffffffff;
		}while(++j <16);
	    return 0;
	  }

	  /**
	   * Processes numBlocks 8-byte blocks from in into out in CBC mode.
	   * iv holds the 64-bit chaining value and is updated.
	 	* mode 0: Encrypt
	 	* any other mode: Decrypt
	   */
	public static void cbcProcess(
				byte[] in,
				int fromOff,
				byte[] out,
				int toOff,
				int[] key,
				int numBlocks,
				byte[] iv, int ivOff,int mode) {
	    	int data[] = new int[2];
	    	int j;
	    	j = numBlocks;
	    	int a,b,c,d,p,q;
	    	a=ivOff;
	    	b=fromOff;
	    	c=toOff;
		    			
	if (mode==0){
		p = ((iv[a+3]&0xff)<<24)|((iv[a+2]&0xff)<<16)|((iv[a+1]&0xff)<<8)|((iv[a])&0xff);
		a=a+4;
		q = ((iv[a+3]&0xff)<<24)|((iv[a+2]&0xff)<<16)|((iv[a+1]&0xff)<<8)|((iv[a])&0xff);
		a=a+4;

		do{
		data[0] = (((in[b+3]&0xff)<<24)|((in[b+2]&0xff)<<16)|((in[b+1]&0xff)<<8)|((in[b])&0xff))^p;
		b+=4;
		data[1] = (((in[b+3]&0xff)<<24)|((in[b+2]&0xff)<<16)|((in[b+1]&0xff)<<8)|((in[b])&0xff))^q;
		b+=4;
		processBlock(data,key,0);
		p=data[0];q=data[1];
			out[c] = (byte)(p&0xff); out[c+1] = (byte) ((p>>8)&0xff);
			out[c+2] = (byte)((p>>16)&0xff); out[c+3] = (byte) ((p>>24)&0xff);
			c+=4;
			out[c] = (byte)(q&0xff); out[c+1] = (byte) ((q>>8)&0xff);
			out[c+2] = (byte)((q>>16)&0xff); out[c+3] = (byte) ((q>>24)&0xff);
			c+=4;
		}while(--j !=0);

		a=ivOff;
		iv[a] = (byte)(p&0xff); iv[a+1] = (byte) ((p>>8)&0xff);
		iv[a+2] = (byte)((p>>16)&0xff); iv[a+3] = (byte) ((p>>24)&0xff);
		a+=4;
		iv[a] = (byte)(q&0xff); iv[a+1] = (byte) ((q>>8)&0xff);
		iv[a+2] = (byte)((q>>16)&0xff); iv[a+3] = (byte) ((q>>24)&0xff);
		}
		else // end-if
		{
		p = ((iv[a+3]&0xff)<<24)|((iv[a+2]&0xff)<<16)|((iv[a+1]&0xff)<<8)|((iv[a])&0xff);
	    a=a+4;
		q = ((iv[a+3]&0xff)<<24)|((iv[a+2]&0xff)<<16)|((iv[a+1]&0xff)<<8)|((iv[a])&0xff);

		do{ 
		a = ((in[b+3]&0xff)<<24)|((in[b+2]&0xff)<<16)|((in[b+1]&0xff)<<8)|((in[b])&0xff);
		data[0]=a;
		b+=4;
		d = ((in[b+3]&0xff)<<24)|((in[b+2]&0xff)<<16)|((in[b+1]&0xff)<<8)|((in[b])&0xff);
		data[1]=d;
		b+=4;
		processBlock(data,key,1);
		data[0]=data[0]^p;
		data[1]=data[1]^q;
		// put data[0], data [1] in output array
		out[c] = (byte)(data[0]&0xff); out[c+1] = (byte) ((data[0]>>8)&0xff);
		out[c+2] = (byte)((data[0]>>16)&0xff); out[c+3] = (byte) ((data[0]>>24)&0xff);
		c+=4;
		out[c] = (byte)(data[1]&0xff); out[c+1] = (byte) ((data[1]>>8)&0xff);
		out[c+2] = (byte)((data[1]>>16)&0xff); out[c+3] = (byte) ((data[1]>>24)&0xff);
		c+=4;
		p=a;
		q=d;
		}while(--j!=0);
		b=ivOff;
		iv[b] = (byte)(p&0xff); iv[b+1] = (byte) ((p>>8)&0xff);
		iv[b+2] = (byte)((p>>16)&0xff); iv[b+3] = (byte) ((p>>24)&0xff);
		b+=4;
		iv[b] = (byte)(q&0xff); iv[b+1] = (byte) ((q>>8)&0xff);
		iv[b+2] = (byte)((q>>16)&0xff); iv[b+3] = (byte) ((q>>24)&0xff);
	}//end-if  
	p=0;q=0;a=0;b=0;c=0;d=0;
	data[0]=0;data[1]=0;

	}

	
	public static  void cbcProcess3(
			byte[] in,
			int fromOff,
			byte[] out,
			int toOff,
			int[] key,
			int[] key2,
			int[] key3,
			int numBlocks,
			byte[] iv,
			int mode) {
		int data[] = new int[2];
		int j, p,q;
		j=numBlocks;
		
		int a=0,b=fromOff,c=toOff,d;
		if (mode==0){
			
			p = btoi(iv,a);
			a += 4;
			q = btoi(iv,a);

			do{
				a = btoi(in, b);
				b+=4;
				data[0]=a^p;
				a = btoi(in, b);
				b+=4;
				data[1]=a^q;
				processBlock3(data,key,key2,key3);
				c = itob(data[0],out,c);
				p=data[0];
				c = itob(data[1],out,c);
				q=data[1];
			}while(--j!=0);
			a=0;
			c=itob(p,iv,a);
			a+=4;
			c=itob(q,iv,a);
			a+=4;
		}
		else{
			{
				p=btoi(iv,a);
				a+=4;
				q=btoi(iv,a);
				do{ 
					a = btoi(in,b);
					b+=4;
					data[0]=a;

					d=btoi(in,b);
					b+=4;
					data[1]=d;
					processBlock3Reverse(data,key,key2,key3);
					data[0]^=p;
					data[1]^=q;
					c=itob(data[0],out,c);
					c=itob(data[1],out,c);
					p=a;
					q=d;
				}while(--j!=0);
				a = 0;
				c = itob(p,iv,a);
				a+=4;
				c = itob(q,iv,a);
			}
		}//end-if  
		p=0;q=0;a=0;b=0;c=0;d=0;
		data[0]=0;data[1]=0;
	}

	private static int btoi(byte b[], int off){
		int a = 0;
		a = ((b[off+3]&0xff)<<24)|((b[off+2]&0xff)<<16)|((b[off+1]&0xff)<<8)|(b[off]&0xff);
		  
		return(a);
	}
	
	private static int itob(int i, byte b[], int off){
		b[off] = (byte)(i&0xff);
		i=i>>8;
		b[off+1] = (byte) (i&0xff);
		i=i>>8;
		b[off+2] = (byte)(i&0xff);
		i=i>>8;
		b[off+3] = (byte)(i&0xff);
		
		return(off+4);
	}

}
