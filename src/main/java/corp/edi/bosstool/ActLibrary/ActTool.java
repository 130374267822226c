/*
 * Reversibly scrambles a string and guards it with a check digit: of_encode_2 maps each digit
 * through a fixed table, shifts each uppercase letter A–Z forward by 2*i+1 places (i being its
 * index, wrapping within A–Z), leaves other characters alone and appends one checksum digit.
 * of_decode_2 strips and verifies that digit, then applies the inverse table and shift. The two
 * methods share no state.
 */
package corp.edi.bosstool.ActLibrary;

//加密解密工具类
public class ActTool {
	/**
	 * 加密解密
	 */
	//加密
	public String of_encode_2(String as_str) {
		StringBuilder builder = new StringBuilder();
		long idw_str;
		int ii_checksum = 0;
		idw_str=as_str.length();
		for (int ii_i = 0; ii_i < idw_str; ii_i++) {
			int ib_char;
			ib_char = as_str.charAt(ii_i);
			switch (ib_char) {
			case '0':
				ib_char = '2';
				break;
			case '1':
				ib_char = '3';
				break;
			case '2':
				ib_char = '7';
				break;
			case '3':
				ib_char = '9';
				break;
			case '4':
				ib_char = '1';
				break;
			case '5':
				ib_char = '0';
				break;
			case '6':
				ib_char = '5';
				break;
			case '7':
				ib_char = '4';
				break;
			case '8':
				ib_char = '6';
				break;
			case '9':
				ib_char = '8';
				break;
			default:
				if (ib_char >= 65 && ib_char <= 90) {
					// For example 'A' at index 0 becomes 'B', and 'Z' at index 0 wraps to 'A'.
					ib_char = ( (ib_char - 65 + ii_i * 2 + 1) % (90 - 64) + 65);
				}
				break;
			}
			builder.append((char) ib_char);
		}

		ii_checksum = 0;
		int ii1 = 0;
		// The checksum sums the encoded characters and doubles those at odd indices, because ii1
		// is already incremented. Encoding "A1" gives "B3", and 66 + 2*51 = 168 gives digit 8, so
		// the output is "B38".
		while (ii1 < idw_str) {
			char c = builder.charAt(ii1);
			ii1++;
			if (ii1 % 2 == 0)
				ii_checksum += c * 2;
			else
				ii_checksum += c;
		}
		ii_checksum = Integer.valueOf(ii_checksum % 10);
		builder.append(Integer.toString(ii_checksum));
		return builder.toString();
	}

	//解密
	public String of_decode_2(String as_str) {
		StringBuilder builder = new StringBuilder();
		Integer ii_checkSum;
		int ii_i;
		long idw_str;
		// An empty input throws here, and a last character that is not a digit throws
		// NumberFormatException.
		ii_checkSum = Integer.parseInt(String.valueOf(as_str.charAt(as_str
				.length() - 1)));
		as_str = as_str.substring(0, as_str.length() - 1);
		idw_str = as_str.length();

		Integer ii_checksum = 0;
		int ii1 = 0;
		while (ii1 < idw_str) {
			char c = as_str.charAt(ii1);
			ii1++;
			if (ii1 % 2 == 0)
				ii_checksum += c * 2;
			else
				ii_checksum += c;
		}

		ii_checksum = Integer.valueOf(ii_checksum % 10);

		for (ii_i = 0; ii_i < idw_str; ii_i++) {
			int ib_char;
			ib_char = as_str.charAt(ii_i);
			switch (ib_char) {
			case '0':
				ib_char = '5';
				break;
			case '1':
				ib_char = '4';
				break;
			case '2':
				ib_char = '0';
				break;
			case '3':
				ib_char = '1';
				break;
			case '4':
				ib_char = '7';
				break;
			case '5':
				ib_char = '6';
				break;
			case '6':
				ib_char = '8';
				break;
			case '7':
				ib_char = '2';
				break;
			case '8':
				ib_char = '9';
				break;
			case '9':
				ib_char = '3';
				break;
			default:
				if (ib_char >= 65 && ib_char <= 90) {
					// undo the shift and wrap back into A..Z
					ib_char = ( ((ib_char - 65 - (ii_i * 2 + 1)) % (90 - 64) + (90 - 64)) % (90 - 64) + 65);
				}
				break;
			}
			builder.append((char) ib_char);
		}
		
		// A checksum mismatch yields an empty string rather than an error.
		if (ii_checksum != ii_checkSum) {
			builder.delete(0, builder.length());
		}
		return builder.toString();

	}

}
