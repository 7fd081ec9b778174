/*
 * Screen that shows a fixed privacy policy text. onCreate inflates the layout and then puts the
 * text into its one TextView, which findCachedView looks up and caches in viewCache.
 */
package com.evlania.bird.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evlania.bird.R

class PrivacyActivity : AppCompatActivity() {
  private val viewCache = mutableMapOf<Int, View>()

  /**
   * The Chinese policy is built into the code as a raw string instead of being read from string
   * resources, so it is shown word for word in every locale.
   */
  private val privacyText = """一、介绍
1.1 我们深知个人信息对您的重要性，并会尽全力保护您的个人信息安全可靠。我们致力于维持您对我们的信任，恪守以下原则，保护您的个人信息：权责一致原则、目的明确原则、选择同意原则、最少够用原则、确保安全原则、主体参与原则、公开透明原则等。同时，我们承诺，我们将按业界成熟的安全标准，采取相应的安全保护措施来保护您的个人信息。
1.2 我们制定了本隐私政策，向您提供您需要了解的有关我们如何收集和处理信息，并概述您的责任，以帮助您保护自己使用我们的产品的安全。请注意，当我们谈论“服务”时，指的是我们的所有网站，产品和服务。

二、我们收集的信息以及如何使用它
2.1 个人信息是指以电子或者其他方式记录的能够单独或者与其他信息结合识别特定自然人身份或者反映特定自然人活动情况的各种信息。

三、保证您的信息安全
3.1 APP不会存储任何个人隐私数据到服务器或者第三方服务器，其他数据信息都是存储到个人手机上，不会有任何泄密风险。
3.2 在任何情况下，我们都不会将您的数据用于任何目的。
3.3 我们永远不会销售用户的任何信息。也不会与任何第三方共享信息。
3.4 用户的网速数据全部存储在本地手机上，不会上传到任何第三方服务器。

四、软件权限说明
我们对于软件需要在用户使用的设备上获取的权限非常严格和克制。
坚决不会要求获取任何隐私权限，例如读取通话记录、读取通讯录、读取短信、获取定位、录音、拨打电话、发送短信等。

五、关于集成第三方SDK
APP目前未集成第三方SDK。

六、第三方链接
当用户访问或使用APP程序及其网站时，我们可能提供到其它第三方网站的链接，软件不对这些网站的隐私准则或内容负责。软件建议您浏览张贴在这些第三方网站上的隐私条款。"""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_privacy)
    // This step must follow setContentView, because the view does not exist before the layout is
    // inflated, and the !! would throw.
    findCachedView<TextView>(R.id.tv_privacy_content)!!.text = privacyText
  }

  // Looks a view up by id once and caches it
  fun<T: View> findCachedView(id: Int): T? {
    // Only views that are found get cached, and a view that is not a T makes the result null.
    var view = viewCache[id]
    if (view == null) {
      view = findViewById<T>(id)
      if (view != null) {
        viewCache[id] = view
      }
    }
    return view as? T
  }
}
