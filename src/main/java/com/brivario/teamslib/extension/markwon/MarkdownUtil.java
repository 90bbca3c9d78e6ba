/*
 * Renders Markdown into Android TextViews with Markwon, and also holds sample Markdown strings for
 * manual checks. parseMarkdown builds a new Markwon instance on each call and adds plugins for
 * HTML, Glide images (GIF included), tables, strikethrough, task lists, LaTeX, and custom
 * superscript, subscript and highlight markers. A custom plugin sets theme colours and the link
 * resolver, and adds a clickable link span to each image node. markdownToSpannable is a lighter
 * path that returns spans from a default Markwon with no extra plugins. The class keeps no mutable
 * state, so calls are independent of each other and can come in any order.
 */
package com.brivario.teamslib.extension.markwon;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.util.debug.DebugUtils;

import com.bumptech.glide.Glide;
import com.brivario.teamslib.R;
import com.brivario.teamslib.extension.markwon.hightlight.HighLightTextSpanFactory;
import com.brivario.teamslib.extension.markwon.image.GifGlideStore;
import com.brivario.teamslib.extension.markwon.latex.LatexMathInlineProcessor;
import com.brivario.teamslib.extension.markwon.link.span.LinkResolverImp;
import com.brivario.teamslib.extension.markwon.link.span.LinkSpan;
import com.brivario.teamslib.extension.markwon.superscript.SubscriptTextSpanFactory;
import com.brivario.teamslib.extension.markwon.superscript.SuperscriptTextSpanFactory;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SoftBreakAddsNewLinePlugin;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.latex.JLatexMathPlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TableAwareMovementMethod;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.glide.GlideImagesPlugin;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;
import io.noties.markwon.movement.MovementMethodPlugin;
import io.noties.markwon.simple.ext.SimpleExtPlugin;

import org.commonmark.node.Image;
import org.commonmark.parser.Parser;

/**
 * Only static members are defined here, so nothing is cached between calls; each parse rebuilds
 * the Markwon pipeline from the TextView's Context.
 */
public class MarkdownUtil {

    /**
     * Renders the built-in testMd sample into the given view through the full parseMarkdown
     * pipeline, so every plugin below gets exercised.
     */
    public static void test(TextView textView) {
        // Failures fall back to plain text inside parseMarkdown, so this call does not throw for
        // bad Markdown.
        parseMarkdown(textView, testMd);
    }

    /**
     * 测试
     */
    static final String testMd = "* 列表1\n" +
            "* 列表2\n" +
            "1. 列表1\n" +
            "2. 列表2\n" +
            "**粗体1**\n" +
            "__粗体2__\n" +
            "*斜体1*\n" +
            "_斜体2_\n" +
            "# Headers1\n" +
            "## Headers2\n" +
            "### Headers3\n" +
            "##### Headers4\n" +
            "###### Headers5\n" +
            "|表格头1|表格头2|表格头3|\n" +
            "|------|--------------|------|\n" +
            "|单元格1|单元格2|单元格3![图片](https://p1.ssl.qhimg.com/t019cd03156f4307f35.png)|\n" +
            "|单元格4|单元格5|单元格6|\n" +
            "|单元格7[百度](http://www.baidu.com)|单元格8|单元格9超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字超长文字|\n" +
            "\n" +
            "- [ ] 任务1\n" +
            "- [X] 任务2\n" +
            "- [X] 任务3\n" +
            "- [ ] 任务4\n" +
            "\n" +
            "~~删除线~~\n" +
            "\n" +
            "==高亮==\n" +
            "\n" +
            "3^2^ 等于9 \n" +
            "\n" +
            "H~2~O 是液体\n" +
            "\n" +
            "行内LaTeX数学公式 $Gamma(z) = int_0^infty t^{z-1}e^{-t}dt.$\n" +
            "\n" +
            "Blocks LaTeX数学公式\n" +
            "$$\n" +
            "Gamma(z) = int_0^infty t^{z-1}e^{-t}dt.\n" +
            "$$\n" +
            "\n" +
            "***\n" +
            "\n" +
            "![PNG图片](https://p1.ssl.qhimg.com/t019cd03156f4307f35.png) \n" +
            "\n" +
            "![GIF图片](https://p5.ssl.qhimgs1.com/sdr/400__/t010643fbe0b9ad9545.gif) \n" +
            "\n" +
            "[百度](http://www.baidu.com) \n" +
            "\n" +
            "```代码块代码块代码块代码块代码块代码块代码块代码块代码块代码块```\n" +
            "\n" +
            "行内代码`Hello World`\n" +
            "\n" +
            "> 引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用引用";

    /**
     * Logs the textXX sample under the tag "1213", then hands the same string to DebugUtils to
     * send as a Markdown message.
     */
    public static void sendTestMessage() {
        Log.d("1213", "MArkdown sendTestMessage: " + textXX);

        DebugUtils.getInstance().sendMarkdownMessage(textXX);
    }

    /**
     * Sample aimed at edge cases: several inline $…$ pairs on one line, a $ block whose closing
     * mark sits on its own line, fenced mermaid blocks, tables with inline formatting and long
     * cells, column alignment markers, and a list nested in a blockquote.
     */
    private static final String textXX = "段落中有行内数学 $a^2 + b^2 = c^2$，前后还有普通文本。\n" +
            "这一行包含多个公式：$x$, $y + 1$, 和 $z_{i,j}$ 混在一起。\n" +
            "只开不关的行内数学 $a + b$ 和一个正常的 $c + d$。\n" +
            "整段是块级公式：\n" +
            "$\\int_0^1 x^2 \\, dx\n" +
            "$\n" +
            "前面有文字但中间嵌入块级 $a^2$ 再接文字。\n" +
            "$a + b$ 紧挨着其他字符不含空格。\n" +
            "\n" +
            "### 流程图\n" +
            "```mermaid\n" +
            "graph TD\n" +
            "    A[开始] --> B{判断条件}\n" +
            "    B -->|是| C[执行操作1]\n" +
            "    B -->|否| D[执行操作2]\n" +
            "    C --> E[结束]\n" +
            "    D --> E\n" +
            "```\n" +
            "\n" +
            "### 序列图\n" +
            "```mermaid\n" +
            "sequenceDiagram\n" +
            "    participant A as Alice\n" +
            "    participant B as Bob\n" +
            "    A->>B: 发送消息\n" +
            "    B-->>A: 回复消息\n" +
            "```\n" +
            "\n" +
            "### 甘特图\n" +
            "```mermaid\n" +
            "gantt\n" +
            "    title 项目进度\n" +
            "    dateFormat  YYYY-MM-DD\n" +
            "    section 阶段1\n" +
            "    任务1           :a1, 2024-01-01, 30d\n" +
            "    任务2           :a2, 2024-01-15, 20d\n" +
            "    section 阶段2\n" +
            "    任务3           :a3, 2024-02-01, 30d\n" +
            "```\n" +
            "\n" +
            "## 表格测试\n" +
            "| 列1 | 列2 | 列3 | 列4 |\n" +
            "|-----|-----|-----|-----|\n" +
            "| 数据1 | **粗体数据** | *斜体数据ABCabc* | `代码数据` |\n" +
            "| 数据2https://fastly.picsum.photos/id/987/300/200.jpg?hmac=lJV-MNZkUF2dOSdcuChxuE5smUQzHj6t3UFq9va9uK0https://fastly.picsum.photos/id/987/300/200.jpg?hmac=lJV-MNZkUF2dOSdcuChxuE5smUQzHj6t3UFq9va9uK0 | 文本和[链接](https://example.com) | 普通文本 | 混合格式 |\n" +
            "| 数据3 | 长文本内容，用于测试表格单元格中的文本换行效果 | 短文本 | 数据 |\n" +
            "| 数据4 | 左对齐 | 居中 | 右对齐 |\n" +
            "\n" +
            "| 左对齐 | 居中 | 右对齐 |\n" +
            "|:-------|:----:|------:|\n" +
            "| 左 | 中 | 右 |\n" +
            "| 左对齐文本 | 居中文本 | 右对齐文本 |\n" +
            "\n" +
            "---\n" +
            "\n" +
            "> 这是一个包含嵌套列表的引用块：\n" +
            "> - 列表项 1\n" +
            "> - 列表项 2\n" +
            "> - 列表项 3\n" +
            "\n";

    /**
     * Table sample whose header row has four columns while its delimiter row has seven, and whose
     * data rows start with an empty cell, with trailing spaces on the last row.
     */
    private static final String testDebugMd = "|应用|业务|业务负责人|运维负责人|\n" +
            "|-----|-----|-----|-----|-----|-----|-----|\n" +
            "||STG2|王明,王明|王明|\n" +
            "||STG2|王明,王明|王明|  ";

    /**
     * Long mixed sample with headings, emoji, nested lists up to three levels, fenced code, two
     * identical aligned tables, task items, inline LaTeX and mermaid text written outside fences.
     */
    private static final String testDebugMd1 = "# 🌟 Teams Markdown 消息示例\n" +
            "\n" +
            "## 1️⃣ 标题与文字样式\n" +
            "**粗体**、_斜体_、~~删除线~~、**_粗斜体_**\n" +
            "\n" +
            "> 💡 提示：Teams 支持部分 Markdown 子集（粗体、斜体、引用、列表、链接、代码块等）。\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 2️⃣ 列表\n" +
            "- 无序列表 A\n" +
            "  - 子项 A1\n" +
            "  - 子项 A2\n" +
            "- 无序列表 B\n" +
            "\n" +
            "1. 有序项一\n" +
            "2. 有序项二\n" +
            "3. 有序项三\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 3️⃣ 链接与引用\n" +
            "[👉 点击访问 OpenAI 官网](https://www.openai.com)\n" +
            "\n" +
            "> Markdown 让文本更具结构化和可读性。\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 4️⃣ 代码块\n" +
            "行内代码：`console.log(\"Hello Teams!\")`\n" +
            "\n" +
            "多行代码：\n" +
            "```\n" +
            "POST https://outlook.office.com/webhook/xxxx/IncomingWebhook/yyyy/zzzz\n" +
            "Content-Type: application/json\n" +
            "\n" +
            "{\n" +
            "  \"text\": \"Hello from Postman!\"\n" +
            "}\n" +
            "```\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 5️⃣ 表格\n" +
            "| 模块 | 描述 | 状态 |\n" +
            "|:----:|:------|:----:|\n" +
            "| 登录 | 用户名+密码 | ✅ |\n" +
            "| 注册 | 邮箱验证 | 🕐 |\n" +
            "| 统计 | 数据图表 | ❌ |\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 6️⃣ 任务清单\n" +
            "- [x] 验证 Markdown 渲染\n" +
            "- [x] 添加表格与代码块\n" +
            "- [ ] 增加折叠支持（Teams 暂不支持）\n" +
            "\n" +
            "---\n" +
            "\n" +
            "## 7️⃣ 分隔线与 Emoji\n" +
            "---\n" +
            "🎯 **目标：** 展示一个完整、稳定的 Markdown 消息\n" +
            "📅 **时间：** 2025-11-05\n" +
            "🧠 **适用场景：** Teams 消息提醒 / 自动化通知 / 报告摘要\n" +
            "🧪 **Markdown 测试消息**：用于验证 Teams 客户端渲染效果\n" +
            "\n" +
            "表格\n" +
            "| 模块 | 描述 | 状态 |\n" +
            "|:----:|:------|:----:|\n" +
            "| 登录 | 用户名+密码 | ✅ |\n" +
            "| 注册 | 邮箱验证 | 🕐 |\n" +
            "| 统计 | 数据图表 | ❌ |\n" +
            "\n" +
            "### 数学公式（文本显示）\n" +
            "- 速度：`v = d / t`\n" +
            "- 能量：$E = mc^2$\n" +
            "- 积分：$\\int_0^\\infty e^{-x^2} dx \\approx \\frac{\\sqrt{\\pi}}{2}$\n" +
            "\n" +
            "### mermaid 表达式（只能当普通文本）\n" +
            "flowchart TD\n" +
            "A(开始) --> B(登录成功?)\n" +
            "B --> C(进入首页)\n" +
            "B --> D(提示错误)\n" +
            "C --> E(加载用户数据)\n" +
            "\n" +
            "sequenceDiagram\n" +
            "User ->> Server: 登录请求\n" +
            "Server -->> User: 返回 Token\n" +
            "User ->> Server: 获取个人信息\n" +
            "Server -->> User: 返回资料\n" +
            "\n" +
            "### 嵌套列表示例\n" +
            "- 一级 A\n" +
            "  - 二级 A.1\n" +
            "    - 三级 A.1.1\n" +
            "    - 三级 A.1.2\n" +
            "  - 二级 A.2\n" +
            "    - 三级 A.2.1\n" +
            "- 一级 B\n" +
            "  - 二级 B.1\n" +
            "  - 二级 B.2\n" +
            "    - 三级 B.2.1\n" +
            "    - 三级 B.2.2\n";

    /**
     * 解析Markwon
     */
    public static void parseMarkdown(TextView textView, String mdStr) {
        // A new Markwon with all plugins is built on every call. Any exception from building or
        // rendering is printed, and the TextView then shows the raw Markdown as plain text.
        try {
            // Core Module 核心模块
            final Markwon markwon = Markwon.builder(textView.getContext())
                    .usePlugin(CorePlugin.create())
                    // HTML Module HTML模块 : <br> 的换行
                    .usePlugin(HtmlPlugin.create())
                    // Image Module 图片模块
                    .usePlugin(GlideImagesPlugin.create(new GifGlideStore(Glide.with(textView.getContext())))) // 可以支持gif
                    .usePlugin(createFixedTablePlugin(textView.getContext()))
                    .usePlugin(MovementMethodPlugin.create(TableAwareMovementMethod.create()))
                    .usePlugin(MarkwonInlineParserPlugin.create())
                    .usePlugin(StrikethroughPlugin.create())//删除线
                    .usePlugin(new SoftBreakAddsNewLinePlugin())  //enter生效
                    .usePlugin(JLatexMathPlugin.create(textView.getTextSize(), textView.getTextSize()* 1.25f, builder -> {
                        // Turns on inline $…$ formulas; inline parsing relies on
                        // MarkwonInlineParserPlugin, which is registered above.
                        builder.inlinesEnabled(true);
                        // Legacy block mode handles $$ delimiters on their own lines, as in
                        // testMd. Inline size equals the TextView text size and block size is 1.25
                        // times it, so 16px text gives 20px block formulas.
                        builder.blocksLegacy(true);
                    }))
                    .usePlugin(TaskListPlugin.create(
                            ContextCompat.getColor(textView.getContext(), R.color.rce_change_text_blue),
                            ContextCompat.getColor(textView.getContext(), R.color.rce_change_text_blue),
                            ContextCompat.getColor(textView.getContext(), R.color.color_white)))
                    .usePlugin(SimpleExtPlugin.create())
                    .usePlugin(new AbstractMarkwonPlugin() {
                        // Theme overrides run while Markwon builds, so colours come from the
                        // TextView's Context resources on every parse.
                        @Override
                        public void configureTheme(MarkwonTheme.Builder builder) {
                            // Sets the quote bar colour and the link text colour; every other
                            // theme value keeps the CorePlugin default.
                            builder.blockQuoteColor(ContextCompat.getColor(textView.getContext(), R.color.qf_color_comm_gray_light));
                            builder.linkColor(ContextCompat.getColor(textView.getContext(), R.color.qf_color_comm_blue));
                        }

                        // The resolver set here is what configuration.linkResolver() returns
                        // later, so the image link spans below wrap this same LinkResolverImp.
                        @Override
                        public void configureConfiguration(MarkwonConfiguration.Builder builder) {
                            // Link taps are handled by LinkResolverImp instead of Markwon's
                            // default resolver.
                            builder.linkResolver(new LinkResolverImp());
                        }

                        // registry.require makes this plugin depend on the two named plugins; both
                        // are registered earlier in the builder, so the lookups find them.
                        @Override
                        public void configure(MarkwonPlugin.Registry registry) {
                            // addExtension takes the delimiter length, opening char, closing char
                            // and span factory. With length 1, "3^2^" puts "2" in superscript and
                            // "H~2~O" puts "2" in subscript; with length 2, "==高亮==" is
                            // highlighted.
                            registry.require(SimpleExtPlugin.class, new MarkwonPlugin.Action<SimpleExtPlugin>() {
                                @Override
                                public void apply(SimpleExtPlugin plugin) {
                                    plugin
                                            .addExtension(1, '^', '^', new SuperscriptTextSpanFactory())
                                            .addExtension(1, '~', '~', new SubscriptTextSpanFactory())
                                            .addExtension(2, '=', '=', new HighLightTextSpanFactory())
                                    ;
                                }
                            });

                            // Adds a custom inline processor to the shared inline parser, next to
                            // the one the LaTeX plugin registers for its inline formulas.
                            registry.require(MarkwonInlineParserPlugin.class).factoryBuilder().addInlineProcessor(new LatexMathInlineProcessor());
                        }

                        // Left empty, so the parser and the visitor keep what the other plugins
                        // set.
                        @Override
                        public void configureParser(Parser.Builder builder) {
                        }

                        // Empty override; node visiting stays as the other plugins configured it.
                        @Override
                        public void configureVisitor(MarkwonVisitor.Builder builder) {
                        }

                        // 图片节点同时作为可点击的链接
                        @Override
                        public void configureSpansFactory(MarkwonSpansFactory.Builder builder) {
                            // appendFactory adds this span next to the image span the Glide plugin
                            // already produces, so an image both displays and responds to taps.
                            builder.appendFactory(Image.class, new SpanFactory() {
                                // Runs once per Image node during rendering.
                                @Override
                                public Object getSpans(MarkwonConfiguration configuration, RenderProps props) {
                                    // require reads the image URL from the render props and throws
                                    // if it is absent; that exception would reach the catch below
                                    // and trigger the plain-text fallback.
                                    String linkDest = ImageProps.DESTINATION.require(props);
                                    // The link span gets the current theme, the image URL and an
                                    // ImageLinkResolver built from the configured resolver with
                                    // the flag true.
                                    return new LinkSpan(configuration.theme(), linkDest,
                                            new ImageLinkResolver(configuration.linkResolver(), true));

                                }
                            });
                        }


                    })

                    .build();
            // Parses, renders and sets the text in one step; the movement method plugin makes
            // links and table cells clickable, and Glide loads images after the text is shown.
            markwon.setMarkdown(textView, mdStr);
        } catch (Exception e) {
            // The stack trace is printed to standard error only; the caller gets no sign that
            // rendering failed.
            e.printStackTrace();
            // Fallback: the raw Markdown source appears unformatted, with no spans at all.
            textView.setText(mdStr);
        }

    }

    /**
     * 将Markdown格式的字符串转换为可显示的富文本Spannable
     * @param context 上下文
     * @param markdown Markdown格式的字符串
     * @return 转换后的Spannable对象
     */
    public static SpannableString markdownToSpannable(Context context, String markdown) {
        // Markwon.create registers only the core plugin, so tables, LaTeX, images, HTML, task
        // lists and the custom markers stay plain text here, unlike parseMarkdown.
        Markwon markwon = Markwon.create(context);
        // toMarkdown parses and renders without touching any view, so it needs no TextView.
        Spanned spanned = markwon.toMarkdown(markdown);
        // Wraps the Spanned in a SpannableString, which keeps its spans, to match the declared
        // return type.
        return new SpannableString(spanned);
    }


    /**
     * Sets every table style value from resources and screen density so nothing falls back to
     * defaults. At density 2.0 the border is 2px and the cell padding is 4px. At density 0.75,
     * (int)0.75 is 0 and (int)1.5 is 1, so both come out as 1px because of the Math.max floor.
     */
    private static TablePlugin createFixedTablePlugin(Context context) {
        // The lambda runs when the plugin applies its theme, reading the Context passed in by
        // parseMarkdown.
        return TablePlugin.create(builder -> {
            // 显式计算所有Px值，确保不为负数
            float density = context.getResources().getDisplayMetrics().density;

            // 边框宽度 - 至少1px
            int borderWidth = Math.max((int) (1 * density), 1);

            // 获取边框颜色，确保alpha通道为255
            int borderColor = ContextCompat.getColor(context, R.color.rce_change_text_black);
            // 如果原始颜色alpha不是255，强制设为255
            if (Color.alpha(borderColor) < 255) {
                // Rebuilds the colour with alpha 255 and the same RGB, so 0x80112233 becomes
                // 0xFF112233 and the table borders are drawn fully opaque.
                borderColor = Color.rgb(Color.red(borderColor), Color.green(borderColor), Color.blue(borderColor));
            }

            // 单元格内边距 - 至少1px
            int cellPadding = Math.max((int) (2 * density), 1);

            // 设置所有颜色
            builder
                    // 显式设置边框宽度和颜色（不使用默认值）
                    .tableBorderWidth(borderWidth)
                    .tableBorderColor(borderColor)
                    // 显式设置单元格内边距
                    .tableCellPadding(cellPadding)
                    // 显式设置所有背景色，不依赖默认值
                    .tableHeaderRowBackgroundColor(ContextCompat.getColor(context, R.color.color_activity_bg))
                    .tableEvenRowBackgroundColor(ContextCompat.getColor(context, R.color.qf_color_comm_gray_bg))
                    .tableOddRowBackgroundColor(ContextCompat.getColor(context, R.color.color_activity_bg));
        });
    }

    /**
     * 安全计算单元格内边距
     */
    private static int calculateSafeCellPadding(Context context) {
        // Same density scaling as the table builder, but with a base of 1dp instead of 2dp.
        float density = context.getResources().getDisplayMetrics().density;
        // Truncation can give 0 on low-density screens, for example density 0.75 gives 0, and the
        // floor then raises it to 1px.
        return Math.max((int) (1 * density), 1); // 确保至少1px
    }
}
