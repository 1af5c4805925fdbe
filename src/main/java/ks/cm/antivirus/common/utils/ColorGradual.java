/*
 * Keeps a palette of RGB triples grouped into numbered colour schemes, and reports the current
 * scheme's start and end colours to one callback as opaque ARGB ints. The constructor fills the
 * palette once from colour resources. Samsung devices get their own resources for the main and
 * secondary pairs. Hardcoded triples are used when there is no context or resources, or when any
 * lookup fails. The constructor then selects scheme 1. After that, setColorScheme points the
 * targets at a palette pair, copies its values into the current colour arrays and fires
 * notifyColorChanged. Callers should register the callback before switching schemes, because the
 * constructor's initial selection notifies nobody.
 */
package ks.cm.antivirus.common.utils;

import android.content.Context;
import android.content.res.Resources;

import com.armorfly.premium.R;
import com.alterel.security.util.DeviceUtils;

import java.util.Timer;

public class ColorGradual {
	public interface RefreshColorCallBack{
		void onColorChanged(int startColor, int endColor);
	}

	/**
	 * The current pair is final and is written element by element, so a palette array is never
	 * aliased through these fields. Both start as the same triple used for the safe fallback.
	 */
	private final int[] currentStart = new int[]{106, 192, 79};   
	private final int[] currentEnd = new int[]{106, 192, 79};
	/**
	 * These hold references to palette arrays, not copies. They stay null until the first
	 * setColorScheme call that matches a case.
	 */
	private int[] targetStart = null;
	private int[] targetEnd = null;
	private Timer timer = null;
	/**
	 * This is the active scheme id, from 1 to 21. setColorScheme compares against it to skip a
	 * repeated request.
	 */
	private int scheme = 1;
	private int progress = 0;
	private RefreshColorCallBack callback = null;
	private ColorSpeed currentSpeed;
	private ColorSpeed targetSpeed;
	private final Context context;

	/**
	 * Each constant carries a delay and a duration. applyColorScheme resets both speed fields to
	 * Normal.
	 */
	public enum ColorSpeed{
		Normal(20, 50), Fast(20, 25), Slow(30, 75), Immediate(0, 1), MainPageFast(20, 15);

		ColorSpeed(int delay, int duration){
			this.delay = delay;
			this.duration = duration;
		}

		private int delay;
		private int duration;
	}

	/**
	 * Each palette field starts as a zero-filled triple. applyColorScheme replaces it with a new
	 * array rather than writing into it.
	 */
	private int[] safeCenter = new int[3];
	private int[] safeEdge   = new int[3];
	private int[] riskCenter = new int[3];
	private int[] riskEdge   = new int[3];
	private int[] dangerCenter = new int[3];
	private int[] dangerEdge   = new int[3];
	private int[] darkCenter = new int[3];
	private int[] darkEdge   = new int[3];
	private int[] greenCenter = new int[3];
	private int[] greenEdge   = new int[3];
	private int[] privacySafeCenter = new int[3];
	private int[] privacySafeEdge   = new int[3];
	private int[] privacyDangerCenter = new int[3];
	private int[] privacyDangerEdge   = new int[3];

	/**
	 * In every branch of applyColorScheme, A and B come from the same edge colour, so schemes 10
	 * to 12 give a flat colour with start equal to end.
	 */
	private int[] safeSecondaryA = new int[3];
	private int[] safeSecondaryB = new int[3];
	private int[] riskSecondaryA = new int[3];
	private int[] riskSecondaryB = new int[3];
	private int[] dangerSecondaryA = new int[3];
	private int[] dangerSecondaryB = new int[3];

	private int[] scanSafeCenter = new int[3];
	private int[] scanSafeEdge   = new int[3];
	private int[] scanRiskCenter = new int[3];
	private int[] scanRiskEdge   = new int[3];
	private int[] scanDangerCenter = new int[3];
	private int[] scanDangerEdge   = new int[3];

	/**
	 * The highlight and progress triples are single colours. Schemes 16 to 21 use one of them for
	 * both ends.
	 */
	private int[] highlightSafe = new int[3];
	private int[] highlightRisk   = new int[3];
	private int[] highlightDanger = new int[3];

	private int[] progressSafe = new int[3];
	private int[] progressRisk   = new int[3];
	private int[] progressDanger   = new int[3];

	private int stepCount = 0;
	private int stepIndex = 0;

	private int redStep = 0;
	private int greenStep = 0;
	private int blueStep = 0;

	private int redDelta = 0;
	private int greenDelta = 0;
	private int blueDelta = 0;

	/**
	 * This copies exactly three components from s into t. If either array is null it does nothing.
	 * Arrays shorter than three would throw ArrayIndexOutOfBoundsException.
	 */
	private void copyColors(int[] t, int[] s){
		if (t == null || s == null){
			return;
		}
		System.arraycopy(s, 0, t, 0, 3);
	}

	/**
	 * The palette is loaded here, once. setColorScheme reads only the arrays built at this point
	 * and never reloads resources.
	 */
	public ColorGradual(Context context){
		this.context = context;
		applyColorScheme(1);
	}

	/**
	 * The method first fills every palette field, then copies the pair for the given scheme into
	 * the current colours, then resets both speeds. Scheme ids 8, 9 and anything outside 1 to 21
	 * match no branch, so the current colours keep their previous values.
	 */
	private void applyColorScheme(int scheme){
		// With a null context or null resources, no lookup is attempted and the else branch
		// installs the hardcoded triples.
		if (context != null && context.getResources() != null){
			try {
				// Only the safe, risk and danger centres and edges, plus the secondary pairs, have
				// Samsung-specific resources. The dark, green, privacy, scan, highlight and
				// progress colours are read from the same resources in both branches.
				if (DeviceUtils.isSumsung()){
					// Each lookup returns an ARGB int. toRgbArray drops the alpha byte, keeping
					// only the red, green and blue bytes.
					safeCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_center_samsung));
					safeEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge_samsung));
					riskCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_center_samsung));
					riskEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge_samsung));
					dangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_center_samsung));
					dangerEdge   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge_samsung));
					darkCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_dark_grad_center));
					darkEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_dark_grad_edge));
					greenCenter  = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_green_grad_center));
					greenEdge    = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_green_grad_edge));
					privacySafeCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_safe_grad_center));
					privacySafeEdge = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_safe_grad_edge));
					privacyDangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_danger_grad_center));
					privacyDangerEdge = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_danger_grad_edge));

					// Both A and B are read from the edge resource, which makes the secondary
					// schemes flat colours.
					safeSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge_samsung));
					safeSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge_samsung));
					riskSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge_samsung));
					riskSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge_samsung));
					dangerSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge_samsung));
					dangerSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge_samsung));

					scanSafeCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_safe_center));
					scanSafeEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_safe_edge));
					scanRiskCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_risk_center));
					scanRiskEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_risk_edge));
					scanDangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_danger_center));
					scanDangerEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_danger_edge));

					highlightSafe  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_safe));
					highlightRisk  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_risk));
					highlightDanger  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_danger));

					progressSafe = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_safe));
					progressRisk = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_risk));
					progressDanger = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_danger));

				}
				else {
					safeCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_center));
					safeEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge));
					riskCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_center));
					riskEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge));
					dangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_center));
					dangerEdge   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge));
					darkCenter   = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_dark_grad_center));
					darkEdge     = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_dark_grad_edge));
					greenCenter  = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_green_grad_center));
					greenEdge    = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_green_grad_edge));
					privacySafeCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_safe_grad_center));
					privacySafeEdge = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_safe_grad_edge));
					privacyDangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_danger_grad_center));
					privacyDangerEdge = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_privacy_browser_danger_grad_edge));

					safeSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge));
					safeSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_safe_grad_edge));
					riskSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge));
					riskSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_risk_grad_edge));
					dangerSecondaryA = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge));
					dangerSecondaryB = toRgbArray(context.getResources().getColor(R.color.intl_backgroud_color_danger_grad_edge));

					scanSafeCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_safe_center));
					scanSafeEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_safe_edge));
					scanRiskCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_risk_center));
					scanRiskEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_risk_edge));
					scanDangerCenter = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_danger_center));
					scanDangerEdge   = toRgbArray(context.getResources().getColor(R.color.intl_scanbtn_color_danger_edge));

					highlightSafe  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_safe));
					highlightRisk  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_risk));
					highlightDanger  = toRgbArray(context.getResources().getColor(R.color.intl_highlight_color_danger));

					progressSafe = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_safe));
					progressRisk = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_risk));
					progressDanger = toRgbArray(context.getResources().getColor(R.color.intl_highlight_progressbar_danger));
				}
			} catch (Resources.NotFoundException e) {
				// Any Resources.NotFoundException thrown during the lookups lands here. Every
				// palette field is then reassigned, so values loaded before the failing lookup are
				// discarded and the whole palette comes from these defaults.
				safeCenter = new int[]{106, 192, 79};
				safeEdge   = new int[]{106, 192, 79};
				riskCenter = new int[]{255, 150, 10};
				riskEdge   = new int[]{255, 150, 10};
				dangerCenter = new int[]{190, 55, 55};
				dangerEdge   = new int[]{190, 55, 55};
				darkCenter = new int[]{42, 116, 214};
				darkEdge   = new int[]{7, 46, 122};
				greenCenter = new int[]{137, 194, 61};
				greenEdge   = new int[]{103, 158, 27};
				// The privacy pairs share array objects with the safe and danger pairs. This is
				// harmless as long as nothing writes into palette arrays, because copyColors and
				// setColorScheme only read element values out of them.
				privacySafeCenter = safeCenter;
				privacySafeEdge   = safeEdge;
				privacyDangerCenter = dangerCenter;
				privacyDangerEdge   = dangerEdge;

				safeSecondaryA = new int[]{106, 192, 79};
				safeSecondaryB = new int[]{106, 192, 79};
				riskSecondaryA = new int[]{255, 150, 10};
				riskSecondaryB = new int[]{255, 150, 10};
				dangerSecondaryA = new int[]{190, 55, 55};
				dangerSecondaryB = new int[]{190, 55, 55};

				scanSafeCenter = new int[]{0, 176, 230};
				scanSafeEdge   = new int[]{31, 105, 171};
				scanRiskCenter = new int[]{247, 174, 49};
				scanRiskEdge   = new int[]{207, 100, 13};
				scanDangerCenter = new int[]{245, 86, 104};
				scanDangerEdge   = new int[]{189, 32, 32};

				highlightSafe = new int[]{0, 217, 230};
				highlightRisk   = new int[]{242, 221, 65};
				highlightDanger   = new int[]{255, 146, 175};

				progressSafe = new int[]{153, 224, 255};
				progressRisk   = new int[]{242, 235, 181};
				progressDanger   = new int[]{255, 199, 214};
			}
		} else {
			// These are the same defaults as in the catch block. A change to one fallback set has
			// to be repeated in the other to keep the two paths consistent.
			safeCenter = new int[]{106, 192, 79};
			safeEdge   = new int[]{106, 192, 79};
			riskCenter = new int[]{255, 150, 10};
			riskEdge   = new int[]{255, 150, 10};
			dangerCenter = new int[]{190, 55, 55};
			dangerEdge   = new int[]{190, 55, 55};
			darkCenter = new int[]{42, 116, 214};
			darkEdge   = new int[]{7, 46, 122};
			greenCenter = new int[]{137, 194, 61};
			greenEdge   = new int[]{103, 158, 27};
			privacySafeCenter = safeCenter;
			privacySafeEdge   = safeEdge;
			privacyDangerCenter = dangerCenter;
			privacyDangerEdge   = dangerEdge;

			safeSecondaryA = new int[]{106, 192, 79};
			safeSecondaryB = new int[]{106, 192, 79};
			riskSecondaryA = new int[]{255, 150, 10};
			riskSecondaryB = new int[]{255, 150, 10};
			dangerSecondaryA = new int[]{190, 55, 55};
			dangerSecondaryB = new int[]{190, 55, 55};

			scanSafeCenter = new int[]{0, 176, 230};
			scanSafeEdge   = new int[]{31, 105, 171};
			scanRiskCenter = new int[]{247, 174, 49};
			scanRiskEdge   = new int[]{207, 100, 13};
			scanDangerCenter = new int[]{245, 86, 104};
			scanDangerEdge   = new int[]{189, 32, 32};

			highlightSafe = new int[]{0, 217, 230};
			highlightRisk   = new int[]{242, 221, 65};
			highlightDanger   = new int[]{255, 146, 175};

			progressSafe = new int[]{153, 224, 255};
			progressRisk   = new int[]{242, 235, 181};
			progressDanger   = new int[]{255, 199, 214};

		}

		// The constructor always passes 1, so after construction the current colours are the safe
		// centre and safe edge.
		this.scheme = scheme;

		if (this.scheme == 1){
			copyColors(currentStart, safeCenter);
			copyColors(currentEnd, safeEdge);
			
		} else if ( this.scheme == 2){
			copyColors(currentStart, riskCenter);
			copyColors(currentEnd, riskEdge);
			
		} else if ( this.scheme == 3){
			copyColors(currentStart, dangerCenter);
			copyColors(currentEnd, dangerEdge);
			
		} else if ( this.scheme == 4){
			copyColors(currentStart, darkCenter);
			copyColors(currentEnd, darkEdge);
			
		} else if ( this.scheme == 5){
			copyColors(currentStart, greenCenter);
			copyColors(currentEnd, greenEdge);
		} else if ( this.scheme == 6){
			copyColors(currentStart, privacySafeCenter);
			copyColors(currentEnd, privacySafeEdge);
		} else if ( this.scheme == 7){
			copyColors(currentStart, privacyDangerCenter);
			copyColors(currentEnd, privacyDangerEdge);
		} else if ( this.scheme == 10){
			// From here on the secondary, highlight and progress schemes copy pairs whose start
			// and end are equal. The callback then receives the same ARGB value twice.
			copyColors(currentStart, safeSecondaryA);
			copyColors(currentEnd, safeSecondaryB);
		} else if ( this.scheme == 11){
			copyColors(currentStart, riskSecondaryA);
			copyColors(currentEnd, riskSecondaryB);
		} else if ( this.scheme == 12){
			copyColors(currentStart, dangerSecondaryA);
			copyColors(currentEnd, dangerSecondaryB);
		} else if ( this.scheme == 13){
			copyColors(currentStart, scanSafeCenter);
			copyColors(currentEnd, scanSafeEdge);
		} else if ( this.scheme == 14){
			copyColors(currentStart, scanRiskCenter);
			copyColors(currentEnd, scanRiskEdge);
		} else if ( this.scheme == 15){
			copyColors(currentStart, scanDangerCenter);
			copyColors(currentEnd, scanDangerEdge);
		} else if ( this.scheme == 16){
			copyColors(currentStart, highlightSafe);
			copyColors(currentEnd, highlightSafe);
		} else if ( this.scheme == 17){
			copyColors(currentStart, highlightRisk);
			copyColors(currentEnd, highlightRisk);
		} else if ( this.scheme == 18){
			copyColors(currentStart, highlightDanger);
			copyColors(currentEnd, highlightDanger);
		} else if ( this.scheme == 19){
			copyColors(currentStart, progressSafe);
			copyColors(currentEnd, progressSafe);
		} else if ( this.scheme == 20){
			copyColors(currentStart, progressRisk);
			copyColors(currentEnd, progressRisk);
		} else if ( this.scheme == 21){
			copyColors(currentStart, progressDanger);
			copyColors(currentEnd, progressDanger);
		}

		// Both speeds are set together here.
		currentSpeed = ColorSpeed.Normal;
		targetSpeed = ColorSpeed.Normal;
	}

	/**
	 * This takes bits 16 to 23 as red, 8 to 15 as green and 0 to 7 as blue, dropping the alpha
	 * byte. For example, 0xFF6AC04F becomes {106, 192, 79}.
	 */
	private int [] toRgbArray(int argb){
		int r = (argb >> 16) & 0xff;
		int g = (argb >> 8)  & 0xff;
		int b = argb & 0xff;

		return new int[]{r,g,b};	
	}

	/**
	 * The packing assumes every component is in 0 to 255. For the start triple {106, 192, 79}: 106
	 * << 16 is 0x6A0000, and minus 0x1000000 that gives 0xFF6A0000. Adding 0xC000 and 0x4F then
	 * gives 0xFF6AC04F. A component above 255 would spill into the next byte.
	 */
	private void notifyColorChanged(){
		// subtracting 0x1000000 sets the alpha byte to 0xff
		int startColor = (currentStart[0] << 16) - 0x1000000 + (currentStart[1] << 8) + (currentStart[2]);
		int endColor   = (currentEnd[0]   << 16) - 0x1000000 + (currentEnd[1]   << 8) + currentEnd[2];

		// With no callback registered, the packed values are computed and dropped.
		if (callback != null){
			callback.onColorChanged(startColor, endColor);
		}

	}

	/**
	 * The switch is immediate. One call copies the target values in and notifies exactly once,
	 * with the final colours and no intermediate steps.
	 */
	public void setColorScheme(int scheme){
		// This rejects a repeat of the active scheme and any id outside 1 to 21. Ids 8 and 9 pass
		// this check.
		if (scheme == this.scheme || scheme > 21 || scheme < 1){
			return;
		}

		// The id is stored before the switch, so a later request for the same id returns early
		// even if this call set no new target.
		this.scheme = scheme;

		switch (scheme){
		case 1:
			targetStart = safeCenter;  targetEnd = safeEdge; break;
			case 2:
				targetStart = riskCenter;  targetEnd = riskEdge; break;
				case 3:
					targetStart = dangerCenter; targetEnd = dangerEdge; break;
			case 4:
				targetStart = darkCenter; targetEnd = darkEdge; break;
			case 5:
				targetStart = greenCenter; targetEnd = greenEdge; break;
			case 6:
				targetStart = privacySafeCenter;  targetEnd = privacySafeEdge; break;
			case 7:
				targetStart = privacyDangerCenter;  targetEnd = privacyDangerEdge; break;
			case 10:
				targetStart = safeSecondaryA;  targetEnd = safeSecondaryB; break;
			case 11:
				targetStart = riskSecondaryA;  targetEnd = riskSecondaryB; break;
			case 12:
				targetStart = dangerSecondaryA; targetEnd = dangerSecondaryB; break;
			case 13:
				targetStart  = scanSafeCenter;    targetEnd = scanSafeEdge; break;
			case 14:
				targetStart  = scanRiskCenter;    targetEnd = scanRiskEdge; break;
			case 15:
				targetStart  = scanDangerCenter;    targetEnd = scanDangerEdge; break;
			case 16:
				targetStart  = highlightSafe;    targetEnd = highlightSafe; break;
			case 17:
				targetStart  = highlightRisk;    targetEnd = highlightRisk; break;
			case 18:
				targetStart  = highlightDanger;    targetEnd = highlightDanger; break;
			case 19:
				targetStart  = progressSafe;    targetEnd = progressSafe; break;
			case 20:
				targetStart  = progressRisk;    targetEnd = progressRisk; break;
			case 21:
				targetStart  = progressDanger;    targetEnd = progressDanger; break;
		// Ids 8 and 9 match no case, so targetStart and targetEnd keep whatever an earlier call
		// assigned. Before any such call they are null.
		default: 
			break;
		}

		// The null check covers a first call with 8 or 9, when no target exists yet and nothing is
		// copied or reported.
		if (targetStart != null && targetEnd != null){
			// The values are copied element by element so that currentStart and currentEnd remain
			// separate arrays and never write into the palette.
			currentStart[0] = targetStart[0];
			currentStart[1] = targetStart[1];
			currentStart[2] = targetStart[2];

			currentEnd[0] = targetEnd[0];
			currentEnd[1] = targetEnd[1];
			currentEnd[2] = targetEnd[2];
			
			notifyColorChanged();
		}
	}

	/**
	 * Only one listener is held, and each call replaces the previous one. Passing null stops
	 * notifications.
	 */
	public void setRefreshColorCallBack(RefreshColorCallBack callback){
		this.callback = callback;
	}
}
